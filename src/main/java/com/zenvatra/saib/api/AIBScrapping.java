package com.zenvatra.saib.api;

/**
 * The scraping SDK's entry object, handed along to the network calls made on its behalf.
 */
public class AIBScrapping {
}
