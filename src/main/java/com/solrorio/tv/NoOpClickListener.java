/*
 * Dialog button listener that ignores every click.
 */
package com.solrorio.tv;

import android.content.DialogInterface;

public final class NoOpClickListener
  implements DialogInterface.OnClickListener
{
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
