/*
 * Stand-in for the effect engine's Lua library (libluajit.so), which is not in the tree.
 * io.zentevan.ipvm.Ipvm loads it before jni_wrapper; the stand-in's work is all in jni_wrapper.c,
 * so this library is empty.
 */
