/*
 * Privileged action that, when run, has the given TransKeyProvider register its algorithm entries
 * through configureProvider; it returns nothing.
 */
package com.quarira.transkey.crypto;

import java.security.PrivilegedAction;

public class ProviderInitAction implements PrivilegedAction<Void> {
   public final TransKeyProvider provider;

   public ProviderInitAction(TransKeyProvider provider) {
      this.provider = provider;
   }

   @Override
   public Void run() {
      TransKeyProvider.configureProvider(this.provider);
      return null;
   }
}
