/*
 * Callback contract for changed data, replaced attachments and one added Picture.
 */
package no.syromex;

import java.util.List;

public interface OnChangedDataListener
{
  void onChangedData();

  void onChangedAttachments( List<Picture> pictures );

  void onAddAttachment( Picture picture );
}
