package com.zalromex.phone;

public final class R {
    private R() {}
}
