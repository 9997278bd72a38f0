// Stand-in for MMKV (com.tencent.mmkv.MMKVLogLevel): the least severe level MMKV logs.
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelWarning
}
