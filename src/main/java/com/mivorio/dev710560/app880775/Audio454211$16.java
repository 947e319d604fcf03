/*
 * Metadata-fetch listener bound to one AudioItem: a result is passed to the owner's showTrackInfo,
 * and some errors record the failing URL on the owner.
 */
package com.mivorio.dev710560.app880775;

final class Audio454211$16 implements MetadataFetchTask.ResultListener
{
   final Audio454211 owner;
   final AudioItem item;

   Audio454211$16(final Audio454211 principal, final AudioItem item)
   {
      owner = principal;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata metadata)
   {
      owner.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String url, int resultCode)
   {
      // Only these two result codes store the URL in lastFailedUrl; every other code is ignored.
      switch (resultCode)
      {
         case MetadataFetchTask.NOT_A_STATUS_LINE:
         case MetadataFetchTask.NOT_A_STATUS_PAGE:
         {
            owner.lastFailedUrl = url;
            break;
         }
      }
   }
}
