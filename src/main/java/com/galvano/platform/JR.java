package com.galvano.platform;

/**
 * Looks up the app's own resources by name, so the SDK needs no R of its own.
 */
public class JR {

    public static int string(String name) {
        return Galvano.getStaticContext().getResources()
                .getIdentifier(name, "string", Galvano.getStaticContext().getPackageName());
    }
}
