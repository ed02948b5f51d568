package com.belnorex.bible.king.james;

final class Audio177987$16 implements MetadataLoader.ResultListener
{
 @Override
 public void onError(String html, int responseCode) 
 {
  // Only response codes -3 and -1 keep the failing stream's uri in lastBadHtml. Other codes leave
  // it unchanged.
  if(-3 == responseCode || -1 == responseCode) 
   audio.lastBadHtml = item.uri; 
 }

 @Override
 public void onResult(TrackMetadata2 metadata) 
 {
  audio.showTrackInfo(item, metadata);
 }
 
 private final Audio177987 audio;
 private final AudioItem item;

 Audio177987$16(Audio177987 audio, AudioItem item)
 {
  this.audio = audio;
  this.item = item;
 }
}
