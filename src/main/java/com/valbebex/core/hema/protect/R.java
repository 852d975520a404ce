package com.valbebex.core.hema.protect;

public final class R {

    private R() {
    }
}
