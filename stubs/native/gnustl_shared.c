/*
 * Stand-in for libgnustl_shared.so, the Android NDK's shared C++ runtime that ScreentoneProcessor
 * loads. The app's own native code is C and needs nothing from it, so the library is empty.
 */
