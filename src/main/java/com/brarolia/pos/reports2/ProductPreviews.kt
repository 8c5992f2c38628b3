/*
 * Exposes five composable lambdas with receiver c, named first through fifth, each forwarding to
 * its own private composable.
 */
package com.brarolia.pos.reports2

import androidx.compose.b.e.c
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.ui.components.SkeletonList as SkeletonItems

object ProductPreviews {
  val firstPreview: @Composable c.() -> Unit = {
    firstContent()
  }
  val secondPreview: @Composable c.() -> Unit = {
    secondContent()
  }
  val thirdPreview: @Composable c.() -> Unit = {
    thirdContent()
  }
  val fourthPreview: @Composable c.() -> Unit = {
    fourthContent()
  }
  val fifthPreview: @Composable c.() -> Unit = {
    fifthContent()
  }

  /**
   * All five private composables make the same no-argument SkeletonItems call, so the five lambdas
   * differ only in name.
   */
  @Composable
  private fun firstContent() {
    SkeletonItems()
  }

  @Composable
  private fun secondContent() {
    SkeletonItems()
  }

  @Composable
  private fun thirdContent() {
    SkeletonItems()
  }

  @Composable
  private fun fourthContent() {
    SkeletonItems()
  }

  @Composable
  private fun fifthContent() {
    SkeletonItems()
  }
}
