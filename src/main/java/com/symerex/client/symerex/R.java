package com.symerex.client.symerex;

public final class R {
}
