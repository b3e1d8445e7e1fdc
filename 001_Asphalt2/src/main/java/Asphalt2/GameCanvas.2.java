package Asphalt2;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	static int[] initialize=new int[] { 0, 2, 1, 3, 5, 4, 7, 6 };
	static InputStream inputStream;
	static int cursor;
	static long timeStamp;
	static boolean active;
	static boolean ready;
	static int state;
	static int nextState;
	static int tick;
	static int progress;
	static int selection;
	static boolean redraw;
	static boolean paused;
	static int[] intBuffer;
	static int[] intTable;
	static int[][][] grid;
	static String[] texts;
	static Image[] images;
	static int length;
	static int counter;
	static int timer;
	static int[] offsets;
	static Sprite[] sprites;
	static Image[][] carFrames;
	static byte[][] tables;
	static Scene tempState;
	static Scene backState;
	static Scene frontState;
	static short[][] cacheIndices;
	static short[][] cacheHeaders;
	static boolean[] loadedFlags=null;
	static boolean[] flagValues=null;
	static byte[] byteValues=null;
	static boolean[] loadedSlots=null;
	static Scene[][] slotLists=null;

	private static final void applyAction(Model model, int i, int j, short[] word, int[] xShift, int[] yShift)
	{
		switch(i)
		{
			case 0:
				applyDelta(model.xData, xShift, 1, j);
				break;
			case 1:
				applyDelta(model.yData, yShift, 1, j);
				applyDelta(model.yData, yShift, 2, j);
				applyDelta(model.yData, yShift, 3, j);
				applyDelta(model.yData, yShift, 4, j);
				break;
			case 2:
				applyDelta(model.xData, xShift, 1, -j);
				applyShortDelta(model.attributes, word, 4, j);
				break;
			case 3:
				applyDelta(model.xData, xShift, 1, j);
				applyShortDelta(model.attributes, word, 4, -j);
				model.attributes[2]+=j*10;
				break;
			case 4:
				applyShortDelta(model.attributes, word, 0, -j);
				applyShortDelta(model.attributes, word, 1, -j);
				break;
		}
	}

	private static final void setFlag(int i, boolean flag, int j)
	{
		// Only the first call for an index takes effect. A true flag stores -1 as its byte.
		if(!loadedFlags[i])
		{
			loadedFlags[i]=true;
			flagValues[i]=flag;
			if(!flag)
				byteValues[i]=(byte)j;
			else
				byteValues[i]=-1;
		}
	}

	// stores the scene in the first free of the four slots of entry i
	private static final void addSlot(int i, Scene v)
	{
		if(!loadedSlots[i])
		{
			slotLists[i]=new Scene[4];
			loadedSlots[i]=true;
		}
        // With all four slots full, j reaches 4 and the store throws
        // ArrayIndexOutOfBoundsException.
        int j=0; for(; j<4; j++){
			if(slotLists[i][j]==null)
				break;
		}
        slotLists[i][j]=v;
	}

	static final void loadCaches()
	{
		cacheIndices=new short[3][];
		cacheHeaders=new short[3][3];
        loadPack("/FONT.pak");
		seekEntry(0);
		try
		{
			for(int i=0; i<3; i++)
			{
				int count=readInt();
				// The extra entry lets the largest id read be used as an index. Ids never listed
				// stay -1.
				cacheIndices[i]=new short[readInt()+1];
                int j=0; for(; j<3; j++)
					cacheHeaders[i][j]=readShort();
				j=0; for(; j<cacheIndices[i].length; j++)
					cacheIndices[i][j]=-1;
                // Each listed id maps to its position in the list.
                j=0; for(; j<count; j++)
					cacheIndices[i][readInt()]=(short)j;
			}
		}
		catch(Exception quiet) {  }
		// This runs even when a read fails part way, leaving the remaining caches null or partly
		// filled.
		closeStream();
	}

	// runs one step of loading the assets
	static final void loadStage(int i)
	{
		switch(i)
		{
			case 0:
				loadTable("/SPRITE.pak", 1);
				break;
			case 1:
				loadTable("/SPRITE.pak", 2);
				break;
			case 2:
				loadTable("/SPRITE.pak", 40);
				break;
			case 3:
				loadTable("/SPRITE.pak", 41);
				break;
			case 4:
				loadTable("/SPRITE.pak", 51);
				break;
			case 5:
				loadTable("/SPRITE.pak", 86);
				break;
			case 6:
				loadTable("/SPRITE.pak", 87);
				break;
			case 7:
				loadTable("/SPRITE.pak", 88);
				break;
			case 8:
				loadTable("/SPRITE.pak", 101);
				break;
			case 9:
				loadTable("/SPRITE.pak", 102);
				break;
			case 10:
				sprites[15]=new Sprite(15);
				sprites[16]=new Sprite(16);
				sprites[17]=new Sprite(17);
				sprites[30]=new Sprite(30);
				sprites[31]=new Sprite(31);
				backState=new Scene();
				frontState=new Scene();
				break;
			case 11:
				// This closes the pack after stages 0 to 9 have read their tables. Stages 12 and
				// 13 build images only from those tables.
				closeStream();
				System.gc();
				break;
			case 12:
				buildImage(86, 0, 1);
				buildImage(87, 0, 1);
				buildImage(88, 0, 1);
				buildImage(101, 0, 1);
				buildImage(102, 0, 1);
				break;
			case 13:
				buildImage(1, 1, 1);
				buildImage(2, 0, 1);
				buildImage(51, 0, 1);
				buildImage(40, 0, 1);
				buildImage(41, 0, 1);
				break;
		}
	}

	/**
	 * This undoes stages 10, 12 and 13 for the same sprite and table ids.
	 */
	static final void releaseAssets()
	{
		if(backState!=null)
		{
			backState.data=null;
			backState.items=null;
		}
		if(frontState!=null)
		{
			frontState.data=null;
			frontState.items=null;
		}
		backState=null;
		frontState=null;
		clearImages(86);
		clearImages(87);
		clearImages(88);
		clearImages(101);
		clearImages(102);
		clearImages(1);
		clearImages(2);
		clearImages(51);
		clearImages(40);
		clearImages(41);
		if(sprites[15]!=null)
		{
			sprites[15].release();
			sprites[15]=null;
		}
		if(sprites[16]!=null)
		{
			sprites[16].release();
			sprites[16]=null;
		}
		if(sprites[17]!=null)
		{
			sprites[17].release();
			sprites[17]=null;
		}
		if(sprites[30]!=null)
		{
			sprites[30].release();
			sprites[30]=null;
		}
		if(sprites[31]!=null)
		{
			sprites[31].release();
			sprites[31]=null;
		}
        System.gc();
	}

	static final Image loadImage(String path, int i, int index, int packType)
	{
		try
		{
			loadPack(path);
			seekEntry(i);
			int width=readInt();
			int height=readInt();
			int length2=readInt();
			readInt();
			byte[] buf=new byte[width+length2+height];
			if(readBytes(buf, width)!=width)
				return null;
			if(readRange(buf, width+length2, height)!=height)
				return null;
			if(index!=0)
				skip(index*length2);
			if(readRange(buf, width, length2)!=length2)
				return null;

            Image img=Image.createImage(buf, 0, width+length2+height);
			if((packType&1)!=0&&(packType&2)==0)
			{
                int j=0; for(; j<4; j++)
					carFrames[i][j]=img;

			}
			else if((packType&1)!=0&&(packType&2)!=0)
				carFrames[i][index]=img;
			return img;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	static final void loadTable(String path, int id)
	{
		byte[] buf=null;
		try
		{
			loadPack(path);
			seekEntry(id);
			int width=readInt();
			int height=readInt();
			int length2=readInt();
			int count=readInt();
			// 6 header bytes (count, width, length2 as little-endian 16-bit values),
			// then count blocks of length2 bytes, then the image data
			buf=new byte[6+width+length2+height+count*length2];
			buf[0]=(byte)(count&0xFF);
			buf[1]=(byte)(count>>8&0xFF);
			buf[2]=(byte)(width&0xFF);
			buf[3]=(byte)(width>>8&0xFF);
			buf[4]=(byte)(length2&0xFF);
			buf[5]=(byte)(length2>>8&0xFF);
			// The stream holds the width bytes, then the height bytes, then the blocks, so they
			// are read in that order. A gap of length2 bytes is left between the first two for
			// buildImage to fill.
			if(readRange(buf, 6+count*length2, width)!=width)
				return;
			if(readRange(buf, 6+count*length2+width+length2, height)!=height)
				return;
			if(readRange(buf, 6, count*length2)!=count*length2)
				return;
		}
		catch(Exception quiet) {  }
		// A short read returns before this line, leaving tables[id] unchanged.
		tables[id]=buf;
	}

	static final Image buildRgbImage(int i1, int i2, int index, int packType)
	{
		byte[] buf1=tables[i1];
		int count1=buf1[0]&0xFF|(buf1[1]&0xFF)<<8;
		int width1=buf1[2]&0xFF|(buf1[3]&0xFF)<<8;
		int length1=buf1[4]&0xFF|(buf1[5]&0xFF)<<8;
		byte[] buf2=tables[i2];
		int count2=buf2[0]&0xFF|(buf2[1]&0xFF)<<8;
		int width2=buf2[2]&0xFF|(buf2[3]&0xFF)<<8;
		int length2=buf2[4]&0xFF|(buf2[5]&0xFF)<<8;
		int i=6+count1*length1;
		// image of the first table with its block replaced by block index of the second
		byte[] buf3=new byte[buf1.length-i+(length2-length1)];
		System.arraycopy(buf1, i, buf3, 0, width1);
		System.arraycopy(buf2, 6+index*length2, buf3, width1, length2);
		System.arraycopy(buf1, i+width1+length1, buf3, width1+length2, buf1.length-(i+width1+length1));
        Image img=Image.createImage(buf3, 0, buf3.length);
		if((packType&1)!=0&&(packType&2)==0)
		{
            int j=0; for(; j<4; j++)
				carFrames[i1][j]=img;

		}
		else if((packType&1)!=0&&(packType&2)!=0)
			carFrames[i1][0]=img;
		return img;
	}

	static final Image buildImage(int i, int index, int packType)
	{
		byte[] buf;
		buf=tables[i];
		int count=buf[0]&0xFF|(buf[1]&0xFF)<<8;
		int width=buf[2]&0xFF|(buf[3]&0xFF)<<8;
		int length2=buf[4]&0xFF|(buf[5]&0xFF)<<8;
		int start=6+count*length2;
		// copies block index into the image data before decoding it
		System.arraycopy(buf, 6+length2*index, buf, start+width, length2);
        Image img=Image.createImage(buf, start, buf.length-start);
		// With bit 0 set the image goes into carFrames and null is returned. Bit 1 clear fills all
		// four frames; bit 1 set fills only frame index.
		if((packType&1)!=0&&(packType&2)==0)
		{
            int j=0; for(; j<4; j++)
				carFrames[i][j]=img;
			img=null;
		}
		else if((packType&1)!=0&&(packType&2)!=0)
		{
			carFrames[i][index]=img;
			img=null;
		}
		return img;
	}

	static final void clearImages(int i)
	{
        int j=0; for(; j<4; j++)
			carFrames[i][j]=null;
	}

	static final byte[] readFrameTable(int id)
	{
		seekEntry(id);
		byte[] buf;
		try
		{
			int idLength=readUnsignedByte();
			readUnsignedByte();
			readUnsignedByte();
			int paletteStart=readInt();
			int paletteCount=readInt();
			readUnsignedByte();
			skip(4);
			int width=readInt();
			int height=readInt();
			readUnsignedByte();
			int descriptor=readUnsignedByte();
			if(idLength!=0)
				skip(idLength);
			// 2 size bytes, 256 three-byte palette entries, then the pixel rows
			buf=new byte[770+width*height];
            int i=0;
			// Only the low 8 bits of each size are kept.
			buf[i++]=(byte)(width&0xFF);
			buf[i++]=(byte)(height&0xFF);
			for (; paletteStart!=0; paletteStart--)
			{
				buf[i++]=0; buf[i++]=0; buf[i++]=0;
			}
			for (; paletteCount!=0; paletteCount--)
			{
                int j1=readUnsignedByte();
                int j2=readUnsignedByte();
                int j3=readUnsignedByte();
				// The three bytes of each palette entry are stored in reverse order.
				buf[i++]=(byte)j3;
				buf[i++]=(byte)j2;
				buf[i++]=(byte)j1;
			}
			int row;
			// rows are stored bottom-up unless bit 5 of the descriptor is set
			if((descriptor&0x20)==0)
                row=(height-1)*width+768+2;
			else
                row=770;
			for(; height!=0; height--)
			{
				readRange(buf, row, width);
				if((descriptor&0x20)==0)
					row-=width;
				else
					row+=width;
			}
		}
		catch(Exception e)
		{
			buf=null;
		}
		return buf;
	}

}
