import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	static GameCanvas     instance;

	static byte   musicOn = 1;
	static String[]       labels;
	static int    eventLimit;
	static int    eventCursor;
	static int    eventIndex;
	static int    currentSequenceIndex;
	static int    activeEvent;
	static int    soundState;
	static int    pendingEvent;

	static byte[][] tileCells_;
	static byte[][] tileKinds_;
	static byte[][] tileLeft_;
	static byte[][] tileDeltas_;
	static byte[][] tileColors_;
	static short    mapWidth;
	static short    mapHeight;
	static short    gridWidth;
	static short    gridHeight;
	static byte     mapLayers;
	static byte[][] groundMap_;
	static byte[]   visibilityBits;
	static byte     TILE_LEN;
	static short    baseX;
	static short    baseY;
	static byte[]   colorIdsA = { 3, 4, 5, 6 };
	static byte[]   colorIdsB = { 7, 8, 9, 10 };
	static byte[]   cacheTable = null;

	private static Player player;

	static void buildTiles()
	{
		int ofs;
		int xx;
		int yy;
		int sx;
		int sy;
		int syy;

		initCacheTable();

		// Layer 0 is skipped, and k - 1 indexes the four-entry color tables, so only layers 1 to 4
		// are drawn.
		for( int k = 1; k < groundMap_.length; k++ )
		{
			for( int i = 0; i < mapHeight; i ++ )
			{
				for( int j = 0; j < mapWidth; j ++ )
				{
					if( groundMap_[k][j + i * mapWidth] != 0 )
					{
						// fill board strip
						for( int xxx = 0; xxx < 2; xxx ++ )
						for( int yyy = 0; yyy < ( k == 1 ? 3 : 4 ); yyy ++ )
						{
							// Alternates 1 and 2 with the diagonal parity.
							ofs = ( ( j - i ) + baseX ) % 2 + 1;

							xx = j - i + baseX + xxx;
							// Lower layers sit two rows further down per layer below mapLayers, so
							// stacked strips do not overlap.
							yy = j + i + baseY + yyy + ( mapLayers - k ) * 2;

							// Sector index in row-major order. With TILE_LEN 8, gridWidth 4, xx 10
							// and yy 17, this gives 1 + 2 * 4 = 9.
							sx = xx / TILE_LEN + ( yy / TILE_LEN ) * gridWidth;
							// Visibility is one bit per sector, most significant bit first. Sector
							// 10 reads bit 5 of byte 1.
							sy = ( ( ( visibilityBits[sx / 8] >> ( 8 - ( ( sx % 8 ) + 1 ) ) ) & 1 ) == 1 ? 1 : -1 );

							// fill sector part
							if( sy == 1 )
							{
								xx = xx % TILE_LEN;
								yy = yy % TILE_LEN;
								syy = xx + yy * TILE_LEN;

								if( ( xxx == 0 ) && ( yyy == 0 ) )
								{
									tileCells_[sx][syy] &= 0xF0;
									tileCells_[sx][syy] |= ofs;
									tileKinds_[sx][syy] = 2;
								}
								else if( ( xxx == 1 ) && ( yyy == 0 ) )
								{
									tileCells_[sx][syy] &= 0xF0;
									tileCells_[sx][syy] |= ofs;
									tileKinds_[sx][syy] = 1;
								}
								else if( ( xxx == 0 ) && ( yyy == 1 ) )
								{
									tileCells_[sx][syy] = 0;
									tileCells_[sx][syy] |= ( ofs << 4 ) & 0xF0;
									tileCells_[sx][syy] |= colorIdsA[k - 1];
									tileKinds_[sx][syy] = 1;
								}
								else if( ( xxx == 1 ) && ( yyy == 1 ) )
								{
									tileCells_[sx][syy] = 0;
									tileCells_[sx][syy] |= ( ofs << 4 ) & 0xF0;
									tileCells_[sx][syy] |= colorIdsB[k - 1];
									tileKinds_[sx][syy] = 2;
								}
								else if( ( k == 1 ) && ( xxx == 0 ) && ( yyy == 2 ) )
								{
									tileCells_[sx][syy] |= ( colorIdsA[k - 1] << 4 ) & 0xF0;
									tileKinds_[sx][syy] = 1;
								}
								else if( ( k == 1 ) && ( xxx == 1 ) && ( yyy == 2 ) )
								{
									tileCells_[sx][syy] |= ( colorIdsB[k - 1] << 4 ) & 0xF0;
									tileKinds_[sx][syy] = 2;
								}
								else if( ( k != 1 ) && ( xxx == 0 ) && ( yyy == 2 ) )
								{
									tileCells_[sx][syy] = 0;
									tileCells_[sx][syy] |= ( colorIdsA[k - 1] << 4 ) & 0xF0;
									tileCells_[sx][syy] |= colorIdsA[k - 1];
									tileKinds_[sx][syy] = 1;
								}
								else if( ( k != 1 ) && ( xxx == 1 ) && ( yyy == 2 ) )
								{
									tileCells_[sx][syy] = 0;
									tileCells_[sx][syy] |= ( colorIdsB[k - 1] << 4 ) & 0xF0;
									tileCells_[sx][syy] |= colorIdsB[k - 1];
									tileKinds_[sx][syy] = 2;
								}
								else if( ( ( k != 1 ) && ( xxx == 0 ) && ( yyy == 3 ) ) || ( ( k == 1 ) && ( xxx == 0 ) && ( yyy == 3 ) ) )
								{
									// If only the high nibble is set by another kind, move it down
									// before the high nibble is overwritten.
									if( tileKinds_[sx][syy] != 1 )
										if( ( ( tileCells_[sx][syy] & 0xf0 ) != 0 ) && ( ( tileCells_[sx][syy] & 0xf ) == 0 ) )
											tileCells_[sx][syy] = (byte)( tileCells_[sx][syy] >> 4 );

									tileCells_[sx][syy] &= 0xf;
									tileCells_[sx][syy] |= ( colorIdsA[k - 1] << 4 ) & 0xf0;

									tileKinds_[sx][syy] = 1;
								}
								else if( ( ( k != 1 ) && ( xxx == 1 ) && ( yyy == 3 ) ) || ( ( k == 1 ) && ( xxx == 1 ) && ( yyy == 3 ) ) )
								{
									if( tileKinds_[sx][syy] != 2 )
										if( ( ( tileCells_[sx][syy] & 0xf0 ) != 0 ) && ( ( tileCells_[sx][syy] & 0xf ) == 0 ) )
											tileCells_[sx][syy] = (byte)( tileCells_[sx][syy] >> 4 );

									tileCells_[sx][syy] &= 0xf;
									tileCells_[sx][syy] |= ( colorIdsB[k - 1] << 4 ) & 0xf0;

									tileKinds_[sx][syy] = 2;
								}

								if( yyy != 0 )
								{
									// Map coordinates are stored as bytes, so values above 127
									// wrap.
									tileLeft_[sx][syy * 2 + 0] = (byte)j;
									tileDeltas_[sx][syy * 2 + 0] = (byte)i;
									tileColors_[sx][syy] &= 0xf;
									tileColors_[sx][syy] |= ( k << 4 ) & 0xf0;
								}

								// Layer 1 strips are three rows high and the others four. The last
								// row fills only slot 0, and the first row fills only slot 1.
								if( ( ( k != 1 ) && ( yyy != 3 ) ) || ( ( k == 1 ) && ( yyy != 2 ) ) )
								{
									tileLeft_[sx][syy * 2 + 1] = (byte)j;
									tileDeltas_[sx][syy * 2 + 1] = (byte)i;
									tileColors_[sx][syy] &= 0xf0;
									tileColors_[sx][syy] |= k & 0xf;
								}
							}
						}
					}
				}
			}
		}

		// map each packed cell (two nibbles plus kind) through the cache table
		for( int i = 0; i < gridWidth * gridHeight; i ++ )
		{
			int k = i;

			if( ( ( ( visibilityBits[k / 8] >> ( 8 - ( ( k % 8 ) + 1 ) ) ) & 1 ) == 1 ) )
			{
				for( int j = 0; j < TILE_LEN * TILE_LEN; j ++ )
					tileCells_[k][j] = cacheTable[ ( tileCells_[k][j] >> 4 & 0xf ) + ( tileCells_[k][j] & 0xf ) * 11 + tileKinds_[k][j] * 11 * 11 ];
				// The kinds are no longer needed once mapped. This pass consumes them, so
				// buildTiles cannot run again on the same arrays.
				tileKinds_[k] = null;
			}
		}

		tileKinds_ = null;
	}

	static void loadText( int lang )
	{
		InputStream stream;
		short i;
		short textCount;
		short strLen;
		byte localeCount = 1;

		stream = CGame.openResource( "text.bin" );

		textCount = CGame.readShort( stream );

		labels = new String[textCount];

		for( i = 0; i < textCount; i ++ )
		{
			// Each text holds one length-prefixed string per locale. Only the copy for lang is
			// kept.
			for( byte j = 0; j < localeCount; j ++ )
			{
				strLen = CGame.readShort( stream );

				if( j == lang )
					labels[i] = CGame.readString( strLen, stream );
				else
					CGame.skipString( strLen, stream );
			}
		}
	}

	static void stopPlayer()
	{
		try
		{
			if( player != null )
			{
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
		}
		catch( MediaException me )
		{
		}
	}

	static void onHide()
	{
	}

	static void onShow()
	{
	}

	static void toggleSoundState() // turn audio on/off
	{
		// Flips between 0 and 1.
		musicOn = (byte)Math.abs( musicOn - 1 );

		if( musicOn == 1 )
		{
			CGame.sleep( 10 );
			CGame.sleep( 10 );
			CGame.sleep( 10 );
		}

		CGame.refresh();

		if( musicOn == 1 ) CGame.sleep( 30 );
	}

}
