// Stand-in for the libmrec library that libdmt_edr is loaded beside; it has no functions of its own.
