package com.bellaria.app.inspect

/** exFAT 디렉토리 엔트리 (이름 + 폴더 여부 + 크기). */
data class ExFatEntry(val name: String, val isDirectory: Boolean, val sizeBytes: Long)
