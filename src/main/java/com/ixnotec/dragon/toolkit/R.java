package com.ixnotec.dragon.toolkit;

public final class R {
}
