/*
 * Holds one polyglot Value in a static singleton; the static setter and the instance setter both
 * write the main field.
 */
package com.torrorex.serverless;

import org.graalvm.polyglot.Value;

public class GlobalClass {
    public static GlobalClass INSTANCE = new GlobalClass();
    public Value main;

    public static void setTheMain2 (Value main) {
        INSTANCE.main = main;
    }

    public void setTheMain (Value main) {
        this.main = main;
    }
}
