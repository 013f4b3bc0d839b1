import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static GameCanvas instance;
    static boolean fading;
    static int unlockedLevels=0;
    static byte mode2=0;
    static int levelIndex;
    static int[] bestStars;
    static int counter=0;
    static int menuIndex,
     menuScroll,
     menuLength,
     keyState,
     keyRepeat;
    static int tickCount=0;
    static boolean autoRestart;
    static int totalTime,
     viewX,
     viewY,
     viewWidth,
     viewHeight,
     viewDepth;
    static Image offscreenImage;
    static long lastTickTime;

    static short spriteType[],
     ammo2[];

    static int[] frameOffsetX,
     frameOffsetY;

    static int[] tileX,
     tileY,
     pieceCellZ;

    static int[] posX, posY, posZ;

    /**
     * updateScale keeps moveTimer between 4096 and 12288, a 12-bit fixed-point scale. depths is
     * its whole part and boxSize is 30/depths.
     */
    static int[] boxOffsetX,
     boxOffsetY,
     boxOffsetZ,
     boxSize,
     moveTimer,
     depths;

    static boolean[] landed;
    static int[] hitIndex;

    static int[][][] pathPoints;

    static boolean[] hitBottom, hitRight, hasCollided;
    static int fadeTimer;

    static byte[] platformKind;

    static short[] blockX, blockY, blockZ, blockWidthX, blockWidthY, enemyTimer;

    /**
     * Block positions in 12-bit fixed point; >>12 gives world units.
     */
    static int[] blockFixedX,
     blockFixedY,
     blockFixedZ;

    static short blockCount;

    static short groundData2[][],
     groundData3[][];

    static short drawIndex[],
     drawOrder[],
     drawDepth[],
     drawX[],
     drawY[],
     drawZ[],
     drawW[],
     drawH[],
     drawAlpha[],
     screenX[],
     screenY[],
     drawImageA[],
     drawImageB[];

    static short drawCount;

    static short frameCounts[][];
    static short groundData[][][];

    static short mapWidth,
     mapHeight;
    static byte mapLayers;

    static byte[][] groundMap;

    static short drawOffsetX,
     drawOffsetY,
     drawScale;

    static int[] pieceJumpFrames, acceleration,
     facing,
     entityState,
     spriteState;

    static boolean cyclingPalette;

    // Queues the entity for drawing: world box, screen position and sprite size.
    static void addSprite(int index) {
        // Index 0 gets depth 0 and every other entity 14.
        drawIndex[drawCount]=(short) index;
        drawOrder[drawCount]=drawCount;
        if(index==0) {
            drawDepth[drawCount]=0;
        } else {
            drawDepth[drawCount]=14;
        }
        int actType=0,
         cellOffsetY=0,
         cellOffsetX=0;
        int offsetX=boxOffsetX[index],
         offsetY=boxOffsetY[index];
        if(entityState[index]==2) {
            actType=1;
        }
        drawX[drawCount]=(short) (posX[index]+offsetX/2);
        drawY[drawCount]=(short) (posY[index]+offsetY/2);
        drawZ[drawCount]=(short) (posZ[index]+actType);
        drawW[drawCount]=(short) (drawH[drawCount]=(short) boxSize[index]);
        // States 1 and 2 widen the draw box by one unit, and state 2 also raises it by one.
        if(entityState[index]!=1&&entityState[index]!=2) {
            drawAlpha[drawCount]=(short) boxSize[index];
        } else {
            drawAlpha[drawCount]=(short) (boxSize[index]+1);
        }
        int baseX=posX[index],
         baseY=posY[index];
        // At moveTimer 4096 the shifts are 0 and -15. At 12288 they are 9 and -4, because
        // 53248/12288 truncates to 4 and 65536/12288 to 5. moveTimer must never be 0 here.
        int shiftX=13-53248/moveTimer[index],
         shiftY=-65536/moveTimer[index]+1;
        if(entityState[index]==6) {
            // Eases in the +10 step that updateScale applies when state 6 ends. The offset runs
            // from 0 at 4096 up to 10 at 12288.
            baseX=posX[index]+(moveTimer[index]-4096)*10/8192;
            baseY=posY[index]+(moveTimer[index]-4096)*10/8192;
        } else if(entityState[index]==7) {
            cellOffsetX=posX[index]%30;
            cellOffsetY=posY[index]%30;
            // Eases in the snap to the cell corner made when state 7 ends. There is no offset at
            // 12288 and the full posX%30 at 4096.
            baseX=posX[index]-cellOffsetX*(12288-moveTimer[index])/8192;
            baseY=posY[index]-cellOffsetY*(12288-moveTimer[index])/8192;
        }
        // Projection with 30 world units per tile: one tile along X moves the sprite 13 right and
        // 8 down, and one layer of height moves it 16 up.
        screenX[drawCount]=(short) (frameOffsetX[index]/depths[index]+13*(baseX-baseY)/30+drawOffsetX+shiftX);
        screenY[drawCount]=(short) (frameOffsetY[index]/depths[index]+(8*(baseX+baseY))/30+drawOffsetY+drawScale-(16*posZ[index])/30+shiftY);
        // The sprite size is divided by the scale. 4096 leaves it unchanged and 12288 gives a
        // third.
        drawImageA[drawCount]=(short) ((groundData2[0][groundData[0][spriteType[index]][ammo2[index]]]<<12)/moveTimer[index]);
        drawImageB[drawCount]=(short) ((groundData3[0][groundData[0][spriteType[index]][ammo2[index]]]<<12)/moveTimer[index]);
        if(index==1) {
            drawImageA[drawCount]+=8;
        }
        drawCount++;
    }

    // Starts growing (tile 5) or shrinking (tile 6) and advances a running resize.
    static void updateScale(int index) {
        if(posZ[index]%30==0&&tileX[index]>=0&&tileY[index]>=0&&pieceCellZ[index]>=1&&tileX[index]<mapWidth&&tileY[index]<mapHeight&&pieceCellZ[index]<=mapLayers) {
            // Tested only on a whole layer inside the map. The moveTimer checks stop a piece
            // already at the target scale from restarting.
            if(moveTimer[index]!=12288&&(pieceCellZ[index]>0&&pieceCellZ[index]<=mapLayers&&tileX[index]+tileY[index]*mapWidth>=0&&tileX[index]+tileY[index]*mapWidth<mapWidth*mapHeight?groundMap[pieceCellZ[index]][tileX[index]+tileY[index]*mapWidth]:0)==5) {
                setSpriteState(index,6);
            } else if(moveTimer[index]!=4096&&(pieceCellZ[index]>0&&pieceCellZ[index]<=mapLayers&&tileX[index]+tileY[index]*mapWidth>=0&&tileX[index]+tileY[index]*mapWidth<mapWidth*mapHeight?groundMap[pieceCellZ[index]][tileX[index]+tileY[index]*mapWidth]:0)==6) {
                setSpriteState(index,7);
                // Entering state 7 cancels any move in progress.
                boxOffsetX[index]=boxOffsetY[index]=boxOffsetZ[index]=0;
            }
        }
        if(entityState[index]==6) {
            // At 819 per tick, ten ticks reach only 12286, so the clamp below happens on the
            // eleventh. State 7 takes the same count going down.
            moveTimer[index]+=819;

            if(moveTimer[index]>12288) {
                posX[index]+=10;
                posY[index]+=10;
                moveTimer[index]=12288;
                // Here depths becomes 3 and boxSize 10. At 4096 below they become 1 and 30.
                depths[index]=moveTimer[index]>>12;
                boxSize[index]=15*2/depths[index];
                setSpriteState(index,0);
            }
        } else if(entityState[index]==7) {
            moveTimer[index]-=819;

            if(moveTimer[index]<4096) {
                posX[index]-=posX[index]%30;
                posY[index]-=posY[index]%30;
                moveTimer[index]=4096;
                depths[index]=moveTimer[index]>>12;
                boxSize[index]=15*2/depths[index];
                setSpriteState(index,0);
            }
        }
    }

    static void updateEntity(int index) {
        // settlePiece and addSprite run even while updates are skipped. With fadeTimer nonzero
        // every index but 0 is frozen; index 0 runs only updateStageScore while cyclingPalette is
        // set.
        settlePiece(index);
        if(index!=0&&fadeTimer!=0) {
            ;
        } else if(index==0&&cyclingPalette) {
            updateStageScore();
        } else {
            // The time stops counting at 999.
            if(index==0&&autoRestart&&totalTime<999) {
                totalTime++;
            }
            if(landed[index]) {
                alignToGrid(index);
            }
            updateScale(index);
            short frame=ammo2[index],
             type=spriteType[index];
            moveForward(index);
            updateByState(index);
            updateSpeedAndMove(index);
            tryFall(index);
            updateBlockCollision(index);
            if(moveTimer[index]==4096&&hitIndex[index]==-1&&hasCollided[index]&&entityState[index]!=2&&entityState[index]==1&&spriteState[index]!=2) {
            }
        }
        addSprite(index);
    }

    static void checkPlatformCollisions(int index) {
        int wallHitX=0,
         wallHitY=0,
         floorHitZ=0,
         lastWallX=0,
         lastWallY=0,
         lastFloorZ=0;
        for(int i=0; i<blockCount; ++i) {
            int dx=(blockX[i]-posX[index])/30,
             dy=(blockY[i]-posY[index])/30,
             dz=(blockZ[i]-posZ[index])/30;
            // Rough test in whole tiles, where division truncates toward zero. A block 2 tiles off
            // in X and 1 in Y gives 5 and is checked; one more tile in Z gives 6 and it is
            // skipped.
            if(dx*dx+dy*dy+dz*dz<6) {
                // The tile is saved per block, so handleTileEvent fires only when this block's
                // push changed it. Blocks of kind 0 are 15 units tall, others 30.
                int prevTileX=tileX[index],
                 prevTileY=tileY[index],
                 prevTileZ=pieceCellZ[index],
                 blockHeight=platformKind[i]==0?15:30,
                 wallNormalX=0,
                 wallNormalY=0,
                 floorContactZ=0;

                // Only the first corner touching this block takes effect, since every response
                // ends with break. An X wall wins over a Y wall at the same corner.
                for(int corner=0; corner<8; ++corner) {
                    wallNormalX=wallNormalY=floorContactZ=0;
                    int cornerX=pathPoints[index][0][corner*3],
                     cornerY=pathPoints[index][0][corner*3+1],
                     cornerZ=pathPoints[index][0][corner*3+2];
                    if(blockWidthX[i]!=0&&cornerY>=blockY[i]-blockWidthY[i]&&cornerY<blockY[i]-blockWidthY[i]+30&&cornerZ>=blockZ[i]-enemyTimer[i]-blockHeight&&cornerZ<blockZ[i]-enemyTimer[i]) {
                        if(blockWidthX[i]>0&&cornerX>=blockX[i]-blockWidthX[i]+15&&cornerX<=blockX[i]+30) {
                            wallNormalX=1;
                        } else if(blockWidthX[i]<0&&cornerX<=blockX[i]-blockWidthX[i]+15&&cornerX>=blockX[i]) {
                            wallNormalX=1;
                        }
                    }
                    if(blockWidthY[i]!=0&&cornerX>=blockX[i]-blockWidthX[i]&&cornerX<blockX[i]-blockWidthX[i]+30&&cornerZ>=blockZ[i]-enemyTimer[i]-blockHeight&&cornerZ<blockZ[i]-enemyTimer[i]) {
                        if(blockWidthY[i]>0&&cornerY>=blockY[i]-blockWidthY[i]+15&&cornerY<=blockY[i]+30) {
                            wallNormalY=1;
                        } else if(blockWidthY[i]<0&&cornerY<=blockY[i]-blockWidthY[i]+15&&cornerY>=blockY[i]) {
                            wallNormalY=1;
                        }
                    }
                    if(enemyTimer[i]!=0&&cornerX>=blockX[i]-blockWidthX[i]&&cornerX<blockX[i]-blockWidthX[i]+30&&cornerY>=blockY[i]-blockWidthY[i]&&cornerY<blockY[i]-blockWidthY[i]+30) {
                        if(enemyTimer[i]>0&&cornerZ>blockZ[i]-enemyTimer[i]-blockHeight&&cornerZ<blockZ[i]) {
                            floorContactZ=1;
                        }
                        if(enemyTimer[i]<0&&cornerZ>blockZ[i]-blockHeight&&cornerZ<blockZ[i]-enemyTimer[i]) {
                            floorContactZ=1;
                        }
                    }
                    if(wallNormalX!=0) {
                        if(blockWidthX[i]>0) {
                            // When several blocks push in one pass, the largest X is kept for
                            // pushes toward +X and the smallest for pushes toward -X.
                            if(wallHitX==0||lastWallX<blockX[i]+30) {
                                lastWallX=posX[index]=blockX[i]+30;
                            }
                        } else if(wallHitX==0||lastWallX>blockX[i]-boxSize[index]) {
                            // Puts the piece's far face against the block's near face.
                            lastWallX=posX[index]=blockX[i]-boxSize[index];
                        }

                        tileX[index]=posX[index]/30;
                        landed[index]=false;
                        if(boxOffsetX[index]!=0) {
                            boxOffsetX[index]=0;
                            setSpriteState(index,0);
                            setTile(index,0);
                            pieceJumpFrames[index]=0;
                            facing[index]=0;
                        }
                        wallHitX=1;
                        break;
                    } else if(wallNormalY!=0) {
                        if(blockWidthY[i]>0) {
                            if(wallHitY==0||lastWallY<blockY[i]+30) {
                                lastWallY=posY[index]=blockY[i]+30;
                            }
                        } else if(wallHitY==0||lastWallY>blockY[i]-boxSize[index]) {
                            lastWallY=posY[index]=blockY[i]-boxSize[index];
                        }

                        tileY[index]=posY[index]/30;
                        landed[index]=false;
                        if(boxOffsetY[index]!=0) {
                            boxOffsetY[index]=0;
                            setSpriteState(index,0);
                            setTile(index,0);
                            pieceJumpFrames[index]=0;
                            facing[index]=0;
                        }
                        wallHitY=1;
                        break;
                    }
                    if(floorContactZ!=0) {
                        int landedOnTop=0;
                        // The piece rides on top only when it sits at the block's origin or is off
                        // its own grid. Otherwise its move is cancelled, and for index 0 in an
                        // auto-restart round the round ends.
                        if(enemyTimer[i]>0&&(blockX[i]==posX[index]&&blockY[i]==posY[index]||posX[index]%boxSize[index]!=0||posY[index]%boxSize[index]!=0)) {
                            posZ[index]=blockZ[i];
                            pieceCellZ[index]=posZ[index]/30;
                            landedOnTop=1;
                        }
                        landed[index]=false;
                        if(landedOnTop==0) {
                            if(index==0&&autoRestart) {
                                endRound();
                            }
                            boxOffsetX[index]=boxOffsetY[index]=boxOffsetZ[index]=0;
                            setSpriteState(index,0);
                            setTile(index,0);
                            pieceJumpFrames[index]=0;
                            facing[index]=0;
                        }
                        break;
                    }
                }
                if(wallNormalY!=0||wallNormalX!=0||floorContactZ!=0) {
                    buildBoxVertices(index,1);
                    // stop if any of the upper corners ends up inside a solid map cell
                    for(int vertex=4; vertex<8; ++vertex) {
                        int cellX=pathPoints[index][1][vertex*3]/30,
                         cellY=pathPoints[index][1][vertex*3+1]/30,
                         cellZ=(pathPoints[index][1][vertex*3+2]+boxSize[index]-1)/30;
                        // The lookup returns 0 outside the map and on layer 0, so those cells
                        // count as empty.
                        if((cellZ>0&&cellZ<=mapLayers&&cellX+cellY*mapWidth>=0&&cellX+cellY*mapWidth<mapWidth*mapHeight?groundMap[cellZ][cellX+cellY*mapWidth]:0)!=0) {
                            if(index==0&&autoRestart) {
                                endRound();
                            }
                            boxOffsetX[index]=boxOffsetY[index]=boxOffsetZ[index]=0;
                            setSpriteState(index,0);
                            setTile(index,0);
                            pieceJumpFrames[index]=0;
                            facing[index]=0;
                            break;
                        }
                    }
                }
                if(prevTileX!=tileX[index]||prevTileY!=tileY[index]||prevTileZ!=pieceCellZ[index]) {
                    handleTileEvent(index);
                }
            }
        }
    }

    static boolean tryMoveVertical(int index,int offsetX,int offsetY) {
        // Needs alignment on X and a move along X. hitIndex must be a valid block whenever offsetY
        // is nonzero.
        if(boxOffsetX[index]!=0&&posX[index]%boxSize[index]==0&&(offsetY==0||(blockWidthY[hitIndex[index]]>0&&offsetY>(posY[index]+blockWidthY[hitIndex[index]])%boxSize[index])||(blockWidthY[hitIndex[index]]<0&&offsetY<(posY[index]+blockWidthY[hitIndex[index]])%boxSize[index]))) {
            int newY=posY[index];
            if(offsetY!=0) {
                // Rounds Y to the nearest multiple of boxSize. With boxSize 30, posY 50 becomes 60
                // and posY 40 becomes 30.
                if(offsetY>boxSize[index]/2) {
                    newY+=boxSize[index]-offsetY;
                } else {
                    newY-=offsetY;
                }
            }
            // The slide succeeds only onto a nonzero map cell on the piece's layer. Success
            // detaches the piece from its block.
            if(pieceCellZ[index]>0&&pieceCellZ[index]<=mapLayers&&(pieceCellZ[index]>0&&pieceCellZ[index]<=mapLayers&&tileX[index]+boxOffsetX[index]/13+newY/30*mapWidth>=0&&tileX[index]+boxOffsetX[index]/13+newY/30*mapWidth<mapWidth*mapHeight?groundMap[pieceCellZ[index]][tileX[index]+boxOffsetX[index]/13+newY/30*mapWidth]:0)>0) {
                posY[index]=newY;
                hitIndex[index]=-1;
                tileY[index]=posY[index]/30;
                return true;
            }
        }
        return false;
    }

    static boolean tryMoveHorizontal(int index,int offsetX,int offsetY) {
        if(boxOffsetY[index]!=0&&posY[index]%boxSize[index]==0&&(offsetX==0||(blockWidthX[hitIndex[index]]>0&&offsetX>(posX[index]+blockWidthX[hitIndex[index]])%boxSize[index])||(blockWidthX[hitIndex[index]]<0&&offsetX<(posX[index]+blockWidthX[hitIndex[index]])%boxSize[index]))) {
            int newX=posX[index];
            if(offsetX!=0) {
                if(offsetX>boxSize[index]/2) {
                    newX+=boxSize[index]-offsetX;
                } else {
                    newX-=offsetX;
                }
            }
            if(pieceCellZ[index]>0&&pieceCellZ[index]<=mapLayers&&(pieceCellZ[index]>0&&pieceCellZ[index]<=mapLayers&&newX/30+(tileY[index]+boxOffsetY[index]/13)*mapWidth>=0&&newX/30+(tileY[index]+boxOffsetY[index]/13)*mapWidth<mapWidth*mapHeight?groundMap[pieceCellZ[index]][newX/30+(tileY[index]+boxOffsetY[index]/13)*mapWidth]:0)>0) {
                posX[index]=newX;
                hitIndex[index]=-1;
                tileX[index]=posX[index]/30;
                return true;
            }
        }
        return false;
    }

    static boolean tryClimb(int index) {
        short type=spriteType[index],
         frame=ammo2[index];
        // Climbing is tried past the first quarter of the animation, or at any frame while the
        // block's enemyTimer is negative, and only on a whole layer. hitIndex must be valid when
        // the first test fails.
        if((frame>frameCounts[0][type]/4&&posZ[index]%30==0)||(frame>=0&&posZ[index]%30==0&&enemyTimer[hitIndex[index]]<0)) {
            if(!isPassable(pieceCellZ[index],posX[index]+boxOffsetX[index],posY[index]+boxOffsetY[index],boxSize[index]-1)) {
                int offsetX=posX[index]%boxSize[index],
                 offsetY=posY[index]%boxSize[index];
                // Y is tried before X.
                if(tryMoveVertical(index,offsetX,offsetY)) {
                    return true;
                }
                if(tryMoveHorizontal(index,offsetX,offsetY)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean followPlatform(int index) {
        // Java groups this into three alternatives: the piece sits on the block's origin while
        // enemyTimer is 0, its footprint leaves the block's span on X, or it leaves the span on Y.
        // Any of them means the block does not carry it.
        if(posX[index]==blockX[hitIndex[index]]&&posY[index]==blockY[hitIndex[index]]&&enemyTimer[hitIndex[index]]==0||((blockWidthX[hitIndex[index]]<0||posX[index]<blockX[hitIndex[index]]-blockWidthX[hitIndex[index]]||posX[index]+boxSize[index]>blockX[hitIndex[index]]+30)&&(blockWidthX[hitIndex[index]]>0||posX[index]<blockX[hitIndex[index]]||posX[index]+boxSize[index]>blockX[hitIndex[index]]-blockWidthX[hitIndex[index]]+30))||(blockWidthY[hitIndex[index]]<0||posY[index]<blockY[hitIndex[index]]-blockWidthY[hitIndex[index]]||posY[index]+boxSize[index]>blockY[hitIndex[index]]+30)&&(blockWidthY[hitIndex[index]]>0||posY[index]<blockY[hitIndex[index]]||posY[index]+boxSize[index]>blockY[hitIndex[index]]-blockWidthY[hitIndex[index]]+30)) {
            return false;
        } else {
            // In state 1, with a move in progress and hitRight or hitBottom set, a move along an
            // axis the block also moves on is cancelled. Either way the piece leaves the block.
            if(entityState[index]==1&&(boxOffsetX[index]!=0||boxOffsetY[index]!=0)&&(hitRight[index]||hitBottom[index])) {
                if((boxOffsetX[index]!=0&&blockWidthX[hitIndex[index]]!=0)||(boxOffsetY[index]!=0&&blockWidthY[hitIndex[index]]!=0)) {
                    setSpriteState(index,0);
                    setTile(index,0);
                    acceleration[index]=0;
                    pieceJumpFrames[index]=0;
                    facing[index]=0;
                    boxOffsetY[index]=boxOffsetX[index]=0;
                }
                hitIndex[index]=-1;
            } else {
                // blockX - blockWidthX is taken as the block's previous position, so the piece
                // keeps its offset. A block going from 30 to 60 moves a piece at 40 to 70.
                int relX=posX[index]-(blockX[hitIndex[index]]-blockWidthX[hitIndex[index]]),
                 relY=posY[index]-(blockY[hitIndex[index]]-blockWidthY[hitIndex[index]]),
                 relZ=posZ[index]-(blockZ[hitIndex[index]]-enemyTimer[hitIndex[index]]);
                posX[index]=blockX[hitIndex[index]]+relX;
                posY[index]=blockY[hitIndex[index]]+relY;
                posZ[index]=blockZ[hitIndex[index]]+relZ;
                tileX[index]=posX[index]/30;
                tileY[index]=posY[index]/30;
                pieceCellZ[index]=posZ[index]/30;
            }
        }
        return true;
    }

    static boolean landOnPlatform(int index) {
        // Applies only when the piece is level with the block's top, now or before its vertical
        // move. Past this point it returns true even if no edge matched.
        if(posZ[index]!=blockZ[hitIndex[index]]&&posZ[index]!=blockZ[hitIndex[index]]-enemyTimer[hitIndex[index]]) {
            return false;
        }
        if((boxOffsetX[index]>0&&posX[index]+boxOffsetX[index]+blockWidthX[hitIndex[index]]==blockX[hitIndex[index]])||(boxOffsetX[index]<0&&posX[index]+blockWidthX[hitIndex[index]]==blockX[hitIndex[index]]+30)) {
            if(entityState[index]==1&&(boxOffsetX[index]!=0||boxOffsetY[index]!=0)&&(hitRight[index]||hitBottom[index])) {
                if((boxOffsetX[index]!=0&&blockWidthX[hitIndex[index]]!=0)||(boxOffsetY[index]!=0&&blockWidthY[hitIndex[index]]!=0)) {
                    setSpriteState(index,0);
                    setTile(index,0);
                    acceleration[index]=0;
                    pieceJumpFrames[index]=0;
                    facing[index]=0;
                    boxOffsetX[index]=boxOffsetY[index]=0;
                }
                hitIndex[index]=-1;
            } else {
                if(boxOffsetX[index]<0) {
                    // 30*4*1024 equals 30<<12, so this lands one tile past the block's fixed-point
                    // X. The + and - bind before >>.
                    posX[index]=(short) (blockFixedX[hitIndex[index]]+30*4*1024>>12);
                } else {
                    posX[index]=(short) (blockFixedX[hitIndex[index]]-(boxOffsetX[index]<<12)>>12);
                }
                int relY=0;
                // Only pieces with depths 3 keep their offset across the block. Pieces with depths
                // 1 snap to the block's Y.
                if(depths[index]!=1) {
                    relY=posY[index]-(blockY[hitIndex[index]]-blockWidthY[hitIndex[index]]);
                }
                posY[index]=(short) (blockFixedY[hitIndex[index]]>>12)+relY;
                posZ[index]=(short) (blockFixedZ[hitIndex[index]]>>12);
                tileX[index]=posX[index]/30;
                tileY[index]=posY[index]/30;
                pieceCellZ[index]=posZ[index]/30;
            }
        } else if((boxOffsetY[index]>0&&posY[index]+boxOffsetY[index]+blockWidthY[hitIndex[index]]==blockY[hitIndex[index]])||(boxOffsetY[index]<0&&posY[index]+blockWidthY[hitIndex[index]]==blockY[hitIndex[index]]+30)) {
            if(entityState[index]==1&&(boxOffsetX[index]!=0||boxOffsetY[index]!=0)&&(hitRight[index]||hitBottom[index])) {
                if((boxOffsetX[index]!=0&&blockWidthX[hitIndex[index]]!=0)||(boxOffsetY[index]!=0&&blockWidthY[hitIndex[index]]!=0)) {
                    setSpriteState(index,0);
                    setTile(index,0);
                    acceleration[index]=0;
                    pieceJumpFrames[index]=0;
                    facing[index]=0;
                    boxOffsetX[index]=boxOffsetY[index]=0;
                }
                hitIndex[index]=-1;
            } else {
                int relX=0;
                if(depths[index]!=1) {
                    relX=posX[index]-(blockX[hitIndex[index]]-blockWidthX[hitIndex[index]]);
                }
                posX[index]=(short) (blockFixedX[hitIndex[index]]>>12)+relX;
                if(boxOffsetY[index]<0) {
                    posY[index]=(short) (blockFixedY[hitIndex[index]]+30*4*1024>>12);
                } else {
                    posY[index]=(short) (blockFixedY[hitIndex[index]]-(boxOffsetY[index]<<12)>>12);
                }
                posZ[index]=(short) (blockFixedZ[hitIndex[index]]>>12);
                tileX[index]=posX[index]/30;
                tileY[index]=posY[index]/30;
                pieceCellZ[index]=posZ[index]/30;
            }
        }
        return true;
    }
}
