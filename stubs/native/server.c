// Stand-in for the libserver library that libdmt_edr is loaded beside; it has no functions of its own.
