/*
 * Defines a JCA provider whose property entries are added during construction, plus a one-time
 * installer. The constructor runs ProviderInitAction through doPrivileged, which calls
 * configureProvider and then registerAlgorithms. registerProvider, under the class lock, builds
 * one instance and inserts it just ahead of the first installed provider whose name matches a
 * decoded string, or appends it if none match. It then sets the registered flag, so later calls
 * return at once.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.pattern.zhanghai.PatternCodec;
import com.quarira.transkey.pattern.zhanghai.PatternCell;

import java.security.AccessController;
import java.security.Provider;
import java.security.Security;

public final class TransKeyProvider extends Provider {
   private static final String providerName = "";
   public static final String providerInfo = "";
   /**
    * Read and written only under the class lock; a SecurityException leaves it false, so a later
    * call tries again.
    */
   private static boolean registered = false;

   public TransKeyProvider() {
      super("", 0.1D, "");
      // doPrivileged runs the action at once, so all entries exist before the constructor returns.
      AccessController.doPrivileged(new ProviderInitAction(this));
   }

   public static void registerProvider() {
      synchronized(TransKeyProvider.class) {
         if(!registered) {
            try {
               TransKeyProvider provider = new TransKeyProvider();
               Provider[] providers = Security.getProviders();

               // Take the place of a matching installed provider, otherwise append at the end.
               for(int i = 0; i < providers.length; ++i) {
                  // Inserting at i + 1 shifts the match down one place; e.g. a match at index 2
                  // puts this provider at position 3 and moves the match to 4.
                  if(providers[i].getName().equals(PatternCell.xorDecode(""))) {
                     Security.insertProviderAt(provider, i + 1);   // positions count from 1
                     registered = true;
                     return;
                  }
               }

               Security.addProvider(provider);
               // Set even if addProvider returned -1 because a provider with the same name was
               // already installed.
               registered = true;
            } catch (SecurityException e) {
               System.out.println((new StringBuilder()).insert(0, PatternCodec.xorDecode("")).append(e).toString());
            }

         }
      }
   }

   public static void configureProvider(TransKeyProvider p) {
      // Static bridge that lets ProviderInitAction reach the private registerAlgorithms.
      p.registerAlgorithms();
   }

   private void registerAlgorithms() {
      // Twenty-three put calls each store one decoded key and value, and a repeated key keeps only
      // the later value.
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
      this.put(PatternCell.xorDecode(""), PatternCodec.xorDecode(""));
   }
}
