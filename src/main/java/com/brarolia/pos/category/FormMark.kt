package com.brarolia.pos.category

/** Mark shown on a section of the product form. */
enum class FormMark { None, Pending, Rejected }

/** Tone of the product form's status message. */
enum class MessageTone { Neutral, Ready, Blocking }
