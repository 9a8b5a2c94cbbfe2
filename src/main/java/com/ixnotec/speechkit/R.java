package com.ixnotec.speechkit;

public final class R {
}
