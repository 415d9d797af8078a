package com.skt.usp.tools.dao;

/**
 * Base of the USP data objects exchanged with the USP client.
 */
public abstract class AbstractDao {
}
