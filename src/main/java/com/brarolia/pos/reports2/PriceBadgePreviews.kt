/*
 * Exposes two composable lambdas with receiver c, each forwarding to one private composable:
 * primaryPreview draws SkeletonItems and secondaryPreview draws EmptyState.
 */
package com.brarolia.pos.reports2

import androidx.compose.b.e.c
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.ui.components.SkeletonList as SkeletonItems

object PriceBadgePreviews {
  val primaryPreview: @Composable c.() -> Unit = {
    primaryContent()
  }
  val secondaryPreview: @Composable c.() -> Unit = {
    secondaryContent()
  }

  @Composable
  private fun primaryContent() {
    SkeletonItems()
  }

  @Composable
  private fun secondaryContent() {
    // EmptyState receives false and a lambda whose body is empty.
    EmptyState(false, {
      })
  }
}
