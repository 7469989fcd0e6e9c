/*
 * Renders text either from a glyph atlas image or, when no image is given, through a system Font
 * with an optional one-pixel outline. In atlas mode the constructor reads metrics and per-glyph
 * records from a stream into parallel arrays and a character-to-index hash table. stringWidth,
 * charWidth and drawText then resolve each character through glyphIndex and read those arrays.
 * Whether image is null at construction decides the mode for every later call.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
	/**
	 * Non-null selects atlas mode in every method; font, color and shadow are only set when it is
	 * null.
	 */
	Image image;
	Font font;
	int color;
	int shadowColor;
	boolean shadow;
		
	private int charSpacing;
	int ascent;
	private int descent;
		
	byte xOffsets[];
	short yOffsets[];
	byte advances[];
	byte heights[];
	byte topOffsets[];
	
	private int hashTable[];
	

	public BitmapFont(Image image, DataInputStream ds, Font font, int color, int shadowColor) throws IOException {
		
		if( image != null ) {
			
			this.image = image;
			
			int charCount = ds.readShort();
			
			// Every metric and glyph field read from the stream is doubled as it is stored.
			charSpacing = ds.readByte() << 1;
			ascent = ds.readByte() << 1;
			descent = ds.readByte() << 1;
			
			int hashSize;
			
			// Smallest power of two not below charCount * 4 / 3, so at least a quarter of the
			// slots stay empty for probing; e.g. 96 glyphs give 128 slots, 100 glyphs give 256.
			for( hashSize = 1 ; hashSize < ( charCount << 2 ) / 3 ; hashSize <<= 1 ) ;
			
			hashTable = new int[ hashSize ];
			
			xOffsets = new byte[ charCount ];
			yOffsets = new short[ charCount ];
			advances = new byte[ charCount ];
			heights = new byte[ charCount ];
			topOffsets = new byte[ charCount ];
	
			while( charCount > 0 ) {
				
				int ranges;
				char firstChar;
				
				// Each block is a count byte and a first character, and its glyphs cover
				// consecutive characters. Glyphs take indices from charCount - 1 downward, and
				// blocks are read until charCount reaches 0.
				for( ranges = ds.read() , firstChar = ds.readChar() ; ranges-- > 0 ; firstChar++ ) {
					
					int i = --charCount;
					
					xOffsets[ i ] = ( byte )( ds.readByte() << 1 );
					yOffsets[ i ] = ( short )( ds.readShort() << 1 );
					advances[ i ] = ( byte )( ds.readByte() << 1 );
					heights[ i ] = ( byte )( ds.readByte() << 1 );
					topOffsets[ i ] = ( byte )( ds.readByte() << 1 );
					
					insertGlyph( firstChar, ( short )i );

				}
				
			}
			
		} else {
			
			this.font = font;
			
			this.color = color;
			this.shadowColor = shadowColor;
			// A shadowColor of -1 turns the outline off.
			this.shadow = shadowColor != -1;
			
		}
		
	}
	
	
	/**
	 * Finds the glyph index corresponding to a given character.
	 */
	final int glyphIndex( char c ) {
		
		int index;
		
		// Characters with no glyph fall back to the space glyph.
		if( ( index = findGlyph( c ) ) == -1 ) index = findGlyph( ' ' );
		
		return index;
		
	}
	
	
	/**
	 * Returns the total width of a string, including character spacing.
	 */
	public final int stringWidth( String text ) {

		if( image != null ) {
			
			int width = 0;
			
			for( int i = 0 ; i < text.length() ; i++ ) {
				
				int index = glyphIndex( text.charAt( i ) );

				width += ( advances[ index ] + charSpacing );

			}
			
			// Negative spacing is added back once, so the total does not end in negative spacing;
			// e.g. advances 10 and 10 with spacing -2 give 16 - (-2) = 18. Positive spacing keeps
			// its trailing gap.
			if( charSpacing < 0 ) width -= charSpacing;
			
			return width;
			
		} else {
			
			// The outline adds a pixel on each side.
			return font.stringWidth( text ) + ( shadow ? 2 : 0 );
			
		}


	}

	
	/**
	 * Returns the width of a single character, including character spacing.
	 */
	public final int charWidth( char c ) {

		if( image != null ) {
			
			int index = glyphIndex( c );

			return advances[ index ] + charSpacing;
			
		} else {
			
			return font.charWidth( c );
			
		}

			
	}

	
	/**
	 * Returns the total height of the font, sum of ascent and descent.
	 */
	public final int getHeight() {
		
		if( image != null ) {
			
			return ascent + descent;
			
		} else {
			
			return font.getHeight() + ( shadow ? 2 : 0 );
			
		}
		
	}

	
	/**
	 * Draws the string with its top-left corner at the given coordinates; the anchor argument is not used.
	 */
	public final void drawText( Graphics g, String text, int x, int y, int anchor ) {

		if( image != null ) {
			
			int baseline = y + ascent;
			
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			for( int i = 0 ; i < text.length() ; i++ ) {
				
				char c = text.charAt( i );
				int index = glyphIndex( c );

				int advance = advances[ index ];
				
				// Spaces only advance the pen.
				if( c != ' ' ) {
					
					int topOffset = topOffsets[ index ];
					int height = heights[ index ];
					
					int right = clipX + clipWidth;
					int bottom = clipY + clipHeight;
					
					// The glyph cell runs from x to x + advance and from baseline - topOffset for
					// height pixels. The clip is its intersection with the caller's clip, computed
					// from the saved values each time. The max against newClipX and newClipY keeps
					// width and height at zero rather than negative when they do not overlap.
					int newClipX = Math.max( clipX , x );
					int newClipY = Math.max( clipY , baseline - topOffset );
					
					int newClipWidth = Math.max( newClipX , Math.min( right , x + advance ) ) - newClipX;
					int newClipHeight = Math.max( newClipY , Math.min( bottom , baseline - topOffset + height ) ) - newClipY;

		            g.setClip( newClipX , newClipY , newClipWidth , newClipHeight );

					// The whole atlas is drawn shifted so the glyph's atlas position (xOffsets
					// read unsigned, then yOffsets) lands on the cell; the clip hides the rest.
					g.drawImage( image,
							x - ( xOffsets[ index ] & 0xff ),
							baseline - yOffsets[ index ] - topOffset,
							Graphics.LEFT | Graphics.TOP);
					
				}

				x += advance + charSpacing;

			}
			
			// Restores the caller's clip after the last glyph.
			g.setClip( clipX , clipY , clipWidth , clipHeight );

		} else {
			
			g.setFont( font );
			
			int currentColor = g.getColor();

			if( shadow ) {

				// Shifting by one keeps the outline, drawn one pixel up, left, right and down,
				// inside the size reported with the extra 2.
				x++;
				y++;

				g.setColor( shadowColor );

				g.drawString( text , x , y - 1 , Graphics.TOP | Graphics.LEFT );
				g.drawString( text , x - 1 , y , Graphics.TOP | Graphics.LEFT );
				g.drawString( text , x + 1 , y , Graphics.TOP | Graphics.LEFT );
				g.drawString( text , x , y + 1 , Graphics.TOP | Graphics.LEFT );

			}

			g.setColor( color );

			g.drawString( text , x , y , Graphics.TOP | Graphics.LEFT );

			// Puts back the caller's colour.
			g.setColor( currentColor );
			
		}

	}
	
	
	private void insertGlyph( char c, short index ) {
		
		int hash = hashChar( c );
		
		// Linear probing. The mask with length - 1, a power of two, also clears the sign of a
		// negative hash. A zero slot means empty, and each entry packs the character above the
		// glyph index. Insertion gives up silently after a full pass.
		for( int j = 0 ; j < hashTable.length ; hash++ , j++ ) {
			
			if ( hashTable[ hash & hashTable.length - 1 ] == 0 ) {
				
				hashTable[ hash & hashTable.length - 1 ] = c << 16 | index & 65535;
				
				break;
				
			}
			
		}

	}
	
	
	private int findGlyph( char c ) {
		
		int hash = hashChar( c );
		
		// Stops at the first empty slot or after one pass over the table; returns -1 when the
		// character was never inserted.
		for( int j = 0, entry = 0 ; j < hashTable.length && ( entry = hashTable[ hash & hashTable.length - 1 ] ) != 0 ; hash++ , j++ ) {
			
			if ( entry >>> 16 == c ) return entry & 65535;
			
		}

		return -1;
		
	}
	
	
	/**
	 * Computes a hash for a character to facilitate hash table indexing.
	 */
	private static int hashChar( char c ) {
		
		// The product can overflow int; callers mask it, so only its low bits are used.
		return ( c + 4660 ) * ( c + 17185 );
		
	}

}
