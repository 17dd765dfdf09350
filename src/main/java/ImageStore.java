/*
 * Loads packed game resources into a Hashtable cache of Images, ByteSlices and Sprites, and also
 * loads UI texts and saves or reads single-record RMS stores. After init leaves status 2,
 * loadChunk reads a packed resource into chunk, and start hands over a key list and sets status 6;
 * each advance call then handles one key until the list ends and status returns to 2. A key's high
 * 32 bits are either -1, marking an action run by a handler, or the byte offset of a record header
 * in chunk; the low 32 bits are the cache index or handler index. Every cache lookup reuses the
 * one CacheKey by setting its index first.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ImageStore extends Layered {
   /**
    * Single mutable lookup key; its index is overwritten before each get, put or remove.
    */
   private CacheKey key;
   private Hashtable cache;
   private static String resourcePrefix = "/res/";
   private static String chunkExt = ".spg";
   private static String binExt = ".bin";
   private static StringBuffer pathBuffer;
   /**
    * Action handlers indexed by the low word of an action key; init fills slots 0 and 1 only.
    */
   private ActionHandler[] handlers;
   private InputStream stream;
   private DataInputStream dataStream;
   private byte[] chunk;
   private boolean loaded;
   /**
    * Keys passed to start, consumed in order by advance; keyIndex is the next one to handle.
    */
   private long[] pendingKeys;
   private int keyIndex;
   /**
    * Attempts left for the current key; reset to 15 before each uncached record.
    */
   private int retries;
   /**
    * Shared scratch space for stream images, composeImage and text loading, sized in init.
    */
   public static byte[] buffer;
   /**
    * Most recent key cached by advance, or -1; handed to handler 1 when an action follows a
    * record.
    */
   private long lastKey = -1L;
   public static WideString[] texts;
   private static int textCount;
   public static int versionTextId;
   public static int cellWidth;
   public static int cellHeight;

   /**
    * maxEntries sizes the first chunk; loadChunk replaces it with an array sized for the chosen
    * chunk.
    */
   public final int init(int maxEntries, int ignored1, int ignored2, String basePath) {
      if(maxEntries > 0) {
         this.chunk = new byte[maxEntries];
      } else {
         this.chunk = null;
      }

      this.handlers = new ActionHandler[4];
      this.handlers[1] = new TextReloadTask();
      this.handlers[0] = new Timer();
      pathBuffer = new StringBuffer(128);
      // The prefix stays at the start of pathBuffer so loadRecord can append a relative path and
      // cut back to it.
      pathBuffer.insert(0, resourcePrefix);
      this.cache = new Hashtable(200);
      this.key = new CacheKey(0);
      buffer = new byte[20384];
      // Status 2 is the idle state that start requires and getProgress reports as 100.
      this.status = 2;
      this.retries = 15;
      return 0;
   }

   public final int release() {
      for(int i = 0; i < this.handlers.length; ++i) {
         this.handlers[i] = null;
      }

      this.handlers = null;
      texts = null;
      this.cache = null;
      this.key = null;
      pathBuffer = null;
      this.chunk = null;
      return 0;
   }

   /**
    * Does nothing unless status is 6; each call handles one pending key, so loading is spread over
    * calls with progress readable between them.
    */
   public final int advance() {
      if(this.status == 6) {
         long keyId;
         int handlerIndex;
         // A visibility change seen on entry, while the current key is a record, moves back one
         // key and evicts that earlier entry so it is loaded again below.
         if(AppCore.visibilityChanged && this.keyIndex > 0 && (int)(this.pendingKeys[this.keyIndex] >> 32) != -1) {
            --this.keyIndex;
            this.evict(this.pendingKeys[this.keyIndex]);
            if(this.keyIndex > 0) {
               this.lastKey = this.pendingKeys[this.keyIndex - 1];
            } else {
               this.lastKey = -1L;
            }
         }

         AppCore.visibilityChanged = false;
         // A zero key is skipped but still counts toward keyIndex.
         if((keyId = this.pendingKeys[this.keyIndex]) != 0L) {
            if((int)(keyId >> 32) == -1) {
               // Handler 1 receives the last cached key; any other handler receives the key after
               // the action, which is then also handled as an ordinary key on the next call.
               if((handlerIndex = (int)keyId) == 1) {
                  this.dispatch(this.lastKey, handlerIndex);
               } else {
                  this.dispatch(this.pendingKeys[this.keyIndex + 1], handlerIndex);
               }

               this.lastKey = -1L;
            } else {
               this.key.index = (int)keyId;
               // A cache hit skips loading, so a key listed twice is decoded once.
               if(!this.cache.containsKey(this.key)) {
                  this.retries = 15;
                  boolean success = false;

                  // Loops until the low word of keyId is found in the cache, which only happens if
                  // the record header's own id matches that low word; starting from 15, the
                  // sixteenth failure makes advance return -1 with status still 6, and each
                  // failure is followed by a gc.
                  while(true) {
                     if(success) {
                        this.lastKey = keyId;
                        break;
                     }

                     this.loadRecord(keyId);
                     this.key.index = (int)keyId;
                     if(this.cache.get(this.key) != null) {
                        success = true;
                     } else {
                        --this.retries;
                        if(this.retries < 0) {
                           return -1;
                        }

                        System.gc();
                     }
                  }
               } else {
                  this.lastKey = keyId;
               }
            }
         }

         // A visibility change raised while this key loaded evicts it and steps back, and the
         // increment below brings keyIndex back to the same key, so the next call loads it again;
         // e.g. keyIndex 3 goes to 2 and back to 3.
         if(AppCore.visibilityChanged) {
            if(this.keyIndex >= 0 && (int)(this.pendingKeys[this.keyIndex] >> 32) != -1) {
               this.evict(this.pendingKeys[this.keyIndex]);
               System.gc();
               --this.keyIndex;
               if(this.keyIndex > 0) {
                  this.lastKey = this.pendingKeys[this.keyIndex - 1];
               } else {
                  this.lastKey = -1L;
               }
            }

            AppCore.visibilityChanged = false;
         }

         ++this.keyIndex;
         // After the last key the store goes idle and drops chunk; slices decoded from chunk still
         // refer to that array, so it stays reachable while they are cached.
         if(this.keyIndex == this.pendingKeys.length) {
            this.status = 2;
            this.chunk = null;
            System.gc();
         }
      }

      return 0;
   }

   public final Image getImage(long keyId) {
      this.key.index = (int)keyId;
      return (Image)this.cache.get(this.key);
   }

   /**
    * Joins two cached slices in buffer: top lands at 33 and bottom right after it, then the last
    * 33 bytes of bottom are copied to the front. With top 100 and bottom 50 bytes, top fills
    * 33..132, bottom 133..182, pos is 150, bytes 150..182 move to 0..32, and the image is built
    * from the first 150 bytes. Both keys must name cached ByteSlices and the total must fit in
    * buffer.
    */
   public final Image composeImage(long topKey, long bottomKey) {
      this.key.index = (int)topKey;
      ByteSlice top = (ByteSlice)this.cache.get(this.key);
      System.arraycopy(top.data, top.offset, buffer, 33, top.length);
      int pos = 33 + top.length;
      this.key.index = (int)bottomKey;
      ByteSlice bottom = (ByteSlice)this.cache.get(this.key);
      System.arraycopy(bottom.data, bottom.offset, buffer, pos, bottom.length);
      pos += bottom.length - 33;
      System.arraycopy(buffer, pos, buffer, 0, 33);
      return Image.createImage(buffer, 0, pos);
   }

   public final Sprite getSprite(long keyId) {
      this.key.index = (int)keyId;
      return (Sprite)this.cache.get(this.key);
   }

   /**
    * Accepts a new key list only when idle in status 2; the array is kept by reference, so changes
    * to it during loading are seen by advance.
    */
   public final int start(long[] keys) {
      if(this.status == 0) {
         return -1;
      } else if(this.status != 2) {
         return -1;
      } else {
         System.gc();
         this.pendingKeys = keys;
         this.keyIndex = 0;
         this.status = 6;
         return 0;
      }
   }

   public final ByteSlice getEntry(long keyId) {
      this.key.index = (int)keyId;
      return (ByteSlice)this.cache.get(this.key);
   }

   /**
    * Same lookup as getEntry.
    */
   public final ByteSlice findEntry(long keyId) {
      return this.getEntry(keyId);
   }

   /**
    * The low four bits of keyId select both the resource "x<n>.spg" and its size from
    * chunkSizes[n-1]. An n of 0 would index -1. Any failure shows an alert for 3 seconds instead
    * of throwing.
    */
   public final void loadChunk(long keyId) {
      try {
         int chunkNumber = (int)keyId & 15;
         int size = (int)GameScreen.chunkSizes[chunkNumber - 1];
         this.chunk = new byte[size];
         // An open stream from an earlier call is closed before this resource is opened.
         if(this.stream != null) {
            this.stream.close();
            this.stream = null;
         }

         if(this.stream == null) {
            this.stream = this.getClass().getResourceAsStream((new StringBuffer()).append(resourcePrefix).append("x").append(chunkNumber).append(chunkExt).toString());
         }

         // A single read may return fewer bytes than requested, so the chunk is read in full.
         new DataInputStream(this.stream).readFully(this.chunk, 0, this.chunk.length);
         // One more byte is read after the chunk and discarded before closing.
         this.stream.read();
         this.stream.close();
         this.stream = null;
         // Only after a full read does loaded let loadRecord decode from chunk.
         this.loaded = true;
      } catch (Throwable e) {
         Alert errAlert = new Alert("Exception");
         errAlert.setString(e.toString());
         errAlert.setTimeout(3000);
         Display.getDisplay(GameMidlet.instance).setCurrent(errAlert);
      }

   }

   /**
    * Exceptions from the handler, including a call on an empty slot, are printed and swallowed so
    * advance moves on.
    */
   private final void dispatch(long keyId, int handlerIndex) {
      ActionHandler h = this.handlers[handlerIndex];

      try {
         h.handle(keyId);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads one record body of size bytes from a stream, the path taken for records kept in their
    * own resource. Type 1 is decoded through the shared buffer, so it must fit there; types 2, 3,
    * 4, 6 and 7 get their own array.
    */
   private final void readRecord(byte typeCode, DataInputStream in, int size, long keyId) throws IOException {
      if(typeCode == 1) {
         in.readFully(buffer, 0, size);
         Image img = Image.createImage(buffer, 0, size);
         this.key.index = (int)keyId;
         this.cache.put(this.key, img);
      } else if(typeCode == 2 || typeCode == 3 || typeCode == 4 || typeCode == 6 || typeCode == 7) {
         byte[] data = new byte[size];
         in.readFully(data, 0, size);
         ByteSlice slice = new ByteSlice();
         slice.set(data, 0, size);
         this.key.index = (int)keyId;
         this.cache.put(this.key, slice);
      } else if(typeCode == 9) {
         byte[] hdrBuf = new byte[4];
         in.readFully(hdrBuf, 0, 4);
         int dataLen = 4;

         while(dataLen < size) {
            int subSize = in.readInt();
            int subKeyId = in.readInt();
            byte subType = in.readByte();
            this.readRecord(subType, in, subSize, subKeyId);
            dataLen += subSize + 9;
         }
      }

   }

   /**
    * Same layout as readRecord but decoded in place from chunk; slices keep pointing into chunk
    * without copying.
    */
   private final void decodeRecord(byte typeCode, int offset, int length, long keyId) {

         if(typeCode == 1) {
            Image img = Image.createImage(this.chunk, offset, length);
            this.key.index = (int)keyId;
            this.cache.put(this.key, img);
         } else if(typeCode == 2 || typeCode == 3 || typeCode == 4 || typeCode == 6 || typeCode == 7) {
            ByteSlice slice = new ByteSlice();
            slice.set(this.chunk, offset, length);
            this.key.index = (int)keyId;
            this.cache.put(this.key, slice);
         } else if(typeCode == 9) {
            // pos tracks the byte position in chunk while total counts bytes consumed, starting
            // after the 4-byte header.
            int pos = offset;
            int total = 4;
            pos = offset + 4;

            while(total < length) {
               int subLen = ByteReader.readInt(this.chunk, pos);
               pos += 4;
               int subKeyId = ByteReader.readInt(this.chunk, pos);
               pos += 4;
               byte subType = this.chunk[pos];
               pos += 1;
               this.decodeRecord(subType, pos, subLen, subKeyId);
               total += subLen + 9;
               pos += subLen;
            }
         } else if(typeCode == 11) {
            int spriteDataLen = ByteReader.readInt(this.chunk, offset);
            length -= 4;
            offset += 4;
            byte[] spriteData = new byte[spriteDataLen];
            System.arraycopy(this.chunk, offset, spriteData, 0, spriteDataLen);
            Image img = Image.createImage(this.chunk, offset + spriteDataLen, length - spriteDataLen);
            Sprite spr = new Sprite();

            spr.image = img;
            spr.data = spriteData;
            this.key.index = (int)keyId;
            this.cache.put(this.key, spr);
         }

   }

   /**
    * The high word of keyId is the offset of a header in chunk: a 4-byte size, a 4-byte record id
    * and a type byte. The record is cached under that header id, not the low word of keyId.
    * Returns the type with flags cleared, or -1 when no chunk is loaded or any step throws.
    */
   private final byte loadRecord(long keyId) {
      byte typeCode = -1;

      try {
         if(this.loaded) {
            int offset = (int)(keyId >> 32);
            int size = ByteReader.readInt(this.chunk, offset);
            offset += 4;
            int recordId = ByteReader.readInt(this.chunk, offset);
            offset += 4;
            typeCode = this.chunk[offset];
            offset += 1;

            // Bit 64 is only cleared and has no other effect here.
            if((typeCode & 64) == 64) {
               typeCode = (byte)(typeCode & -65);
            }

            // High bit: the entry's data lives in a separate resource whose path follows
            if((typeCode & 128) == 128) {
               typeCode = (byte)(typeCode & 127);
               // After the type come the 4-byte external size and then the path bytes, each taken
               // as one char and appended after the prefix.
               int extLen = ByteReader.readInt(this.chunk, offset);
               offset += 4;
               int prefixLen = resourcePrefix.length();

               for(int i = 0; i < size - 4; ++i) {
                  pathBuffer.append((char)this.chunk[offset++]);
               }

               String path = pathBuffer.toString();
               this.stream = this.getClass().getResourceAsStream(path);
               if(this.stream == null) {
                  System.gc();
               }

               this.dataStream = new DataInputStream(this.stream);
               try {
                  this.readRecord(typeCode, this.dataStream, extLen, recordId);
               } finally {
                  if(this.stream != null) {
                     this.stream.close();
                  }
                  // The deletion end is past the buffer length, which StringBuffer clamps, so this
                  // cuts the buffer back to just the prefix, also when reading throws.
                  pathBuffer.delete(prefixLen, 128 - prefixLen);
               }
            } else {
               // In-chunk record: the body starts right after the 9-byte header.
               this.decodeRecord(typeCode, offset, size, recordId);
            }
         }

         return typeCode;
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Action keys, marked by a high word of -1, are skipped; missing entries are ignored.
    */
   public final int evictAll(long[] keyIds) {
      for(int i = 0; i < keyIds.length; ++i) {
         if((int)(keyIds[i] >> 32) != -1) {
            this.evict(keyIds[i]);
         }
      }

      return 0;
   }

   private int evict(long keyId) {
      this.key.index = (int)keyId;
      // Returns 0 when an entry was removed and -1 when none was cached.
      return this.cache.remove(this.key) == null?-1:0;
   }

   /**
    * 100 when idle, 0 in any other non-loading state; while loading it is the share of keys
    * passed, e.g. 3 of 8 gives 37 by integer division.
    */
   public final int getProgress() {
      if(this.status == 2) {
         return 100;
      } else if(this.status != 6) {
         return 0;
      } else if(this.pendingKeys.length <= 0) {
         return 0;
      } else {
         return this.keyIndex > 0?(this.keyIndex * 100) / this.pendingKeys.length:0;
      }
   }

   /**
    * All arguments are ignored; the text count, version text index and both cell sizes are set to
    * fixed values.
    */
   public static void setSizes(int columns, int rows, int cellW, int cellH) {
      textCount = 229;
      versionTextId = 36;
      cellHeight = cellWidth = 36;
   }

   /**
    * Each text is a little-endian 2-byte length followed by that many bytes. A read past the data
    * stops parsing quietly, leaving later entries null. The first 0x0023 code unit in
    * texts[versionTextId] is then replaced by the locale text widened to 2 bytes per character.
    */
   public final void loadTexts() {
      texts = new WideString[textCount];
      int offset = 0;
      int textLen = 0;
      int idx = 0;
      // The whole resource is copied to the start of the shared buffer; if it is longer than
      // buffer the copy fails silently and the old contents are parsed.
      readResource(buffer, (new StringBuffer()).append("cUItext").append(binExt).toString());

      try {
         for(idx = 0; idx < textCount; ++idx) {
            textLen = buffer[offset] & 255;
            textLen += (buffer[offset + 1] & 255) << 8;
            offset += 2;
            texts[idx] = new WideString(buffer, offset, (short)textLen);
            offset += textLen;
         }
      } catch (Exception e) {
         ;
      }

      byte[] placeholder = new byte[]{0, 35};
      // Each byte of the version string becomes a code unit with a zero high byte, matching the
      // 2-byte units of the texts.
      byte[] versionBytes = AppCore.version.getBytes();
      byte[] wideText = new byte[versionBytes.length << 1];

      for(int i = 0; i < wideText.length; i += 2) {
         wideText[i] = 0;
         wideText[i + 1] = versionBytes[i / 2];
      }

      // Runs even when parsing stopped early, so the entry at versionTextId must have been parsed.
      texts[versionTextId].replace(wideText, placeholder);
      System.gc();
   }

   /**
    * Any failure, including a missing resource, is swallowed; the copy into buf happens only after
    * the full read, so a failed read leaves buf unchanged.
    */
   private static void readResource(byte[] buf, String name) {
      InputStream is = null;
      is = ImageStore.class.getResourceAsStream((new StringBuffer()).append(resourcePrefix).append(name).toString());

      try {
         ByteArrayOutputStream bOut = new ByteArrayOutputStream();
         // Reads in 255-byte blocks until end of stream, since the length is not known ahead.
         byte[] block = new byte[255];

         for(int nRead = is.read(block); nRead != -1; nRead = is.read(block)) {
            bOut.write(block, 0, nRead);
         }

         byte[] dst = bOut.toByteArray();
         System.arraycopy(dst, 0, buf, 0, dst.length);
      } catch (Exception e) {
         ;
      } finally {
         try {
            if(is != null) {
               is.close();
            }
         } catch (Exception e) {
            ;
         }

      }

   }

   /**
    * Deleting first leaves the new store with exactly the one record added here, which
    * readRecordStore reads as record 1.
    */
   public final boolean saveRecord(String storeName, byte[] data) {
      RecordStore store = null;

      try {
         if(hasRecordStore(storeName)) {
            RecordStore.deleteRecordStore(storeName);
         }

         store = RecordStore.openRecordStore(storeName, true);
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
         // Nulling store keeps the finally block from closing it a second time.
         store = null;
         return true;
      } catch (RecordStoreNotFoundException e) {
         ;
      } catch (RecordStoreFullException e) {
         ;
      } catch (RecordStoreException e) {
         ;
      } catch (IllegalArgumentException e) {
         ;
      } finally {
         // A failed add still closes the store, so the next save can delete it.
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            ;
         }
      }

      return false;
   }

   /**
    * Opens without creating; any failure, not only a missing store, yields false.
    */
   public static boolean hasRecordStore(String rsName) {
      try {
         RecordStore store = RecordStore.openRecordStore(rsName, false);
         store.closeRecordStore();
         return true;
      } catch (RecordStoreNotFoundException e) {
         return false;
      } catch (RecordStoreFullException e) {
         ;
      } catch (RecordStoreException e) {
         ;
      } catch (IllegalArgumentException e) {
         ;
      }

      return false;
   }

   /**
    * Reads record 1 only, as written by saveRecord; returns null on any failure.
    */
   public static byte[] readRecordStore(String rsName) {
      byte[] data = null;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(rsName, false);
         store.getNumRecords();
         store.getRecordSize(1);
         data = store.getRecord(1);
         // store is not nulled after this close, so the close in finally throws
         // RecordStoreNotOpenException, which is caught.
         store.closeRecordStore();
         return data;
      } catch (RecordStoreNotFoundException e) {
         ;
      } catch (RecordStoreFullException e) {
         ;
      } catch (RecordStoreException e) {
         ;
      } catch (IllegalArgumentException e) {
         ;
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreNotOpenException e) {
            ;
         } catch (RecordStoreException e) {
            ;
         }

      }

      return null;
   }
}
