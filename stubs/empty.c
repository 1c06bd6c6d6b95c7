/*
 * Stand-in for libc++_shared.so (the C++ runtime) and libarcore_sdk_c.so (the AR SDK), which the
 * maker's engine and AR module link. No Java method binds to them: they exist so that
 * XE3DEngine loads its libraries in the order it is written.
 */
