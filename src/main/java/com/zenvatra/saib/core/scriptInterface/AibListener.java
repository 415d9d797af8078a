/*
 * Callback that receives a script result string together with its target; @Keep stops shrinking
 * tools from removing or renaming it.
 */
package com.zenvatra.saib.core.scriptInterface;

import androidx.annotation.Keep;

@Keep
public interface AibListener {

    @Keep
    void resScript(String target, String result);
}
