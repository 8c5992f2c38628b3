package com.brarolia.pos.core.files

/** A logo file name paired with its bytes. */
class LogoFile(val name: String, val data: ByteArray)
