/**
 * Drives the game from its own thread. Each pass of run updates one tick of the shared
 * DungeonStorm state, repaints the canvas, waits for that paint, then sleeps frameDelay + 20 ms.
 * In play (gameState 3) a tick does one of three things: it plays a story entry, runs a
 * level-exit, death or fall transition, or moves the player along the heading in mapRows, moves
 * enemies and applies the tile underfoot. Any other state animates the menu. moveEnemies and
 * updateMovement are called only from run, and checkTile is the passability test for both the
 * player (mode 1) and enemies (mode 0).
 */
final class GameLoop extends Thread {
    /**
     * Shared game state, read and written on every tick and set once by the constructor.
     */
    private DungeonStorm game;

    /**
     * Runs once per tick in play and during story entries 4, 6 and 8. It first ages animated tiles
     * and clears the per-cell enemy index map, then moves each spawned enemy by kind and applies
     * contact damage, and last starts level 6 story entries.
     */
    private void moveEnemies() {
        // Tile values above 59 count up one per tick and become tile 1 on reaching 90. A tile 5
        // stepped on becomes 60 and so gives way after 30 ticks: 60 when stepped on, 89 after 29
        // ticks, then 90 on the 30th, which turns into 1 and starts a fall.
        for (int i = 0; i < 24; i++) {
            for (int i1 = 0; i1 < 16; i1++) {
                // Cleared here so the nibble packing below starts from zero each tick.
                game.tileMetaGrid[i][i1] = 0;
                if (game.tileGrid[i][i1] > 59) {
                    game.tileGrid[i][i1]++;
                }
                if (game.tileGrid[i][i1] == 90) {
                    game.tileGrid[i][i1] = 1;
                }
            }
        }
        // Kinds 1, 3, 6, 10 and 11 chase the player, kinds 2 and 4 patrol, and any other kind is
        // skipped.
        for (int i = 0; i < game.spawnCount; i++) {
            switch (game.enemyKinds[i]) {
                case 1:
                case 3:
                case 6:
                case 10:
                case 11:
                    // A chaser acts only while its enemyDamage is 1, which serves as its active
                    // flag. It must also be within 199 units of the player's viewCenter on both
                    // axes.
                    if (game.enemyDamage[i] == 1 && game.spawnX[i] - game.viewCenterX < 200 && game.spawnX[i] - game.viewCenterX > -200 && game.spawnY[i] - game.viewCenterY < 200
                            && game.spawnY[i] - game.viewCenterY > -200) {
                        int i1;
                        // The step i1 is multiplied by 4 below, and positive values move toward
                        // the player. So 1 gives 4 units per axis, while -3 during the enemyState
                        // retreat countdown gives 12 units away.
                        if (game.enemyState[i] > 0) {
                            i1 = -3;
                            game.enemyState[i]--;
                        } else {
                            i1 = 1;
                        }
                        game.lastChaserKind = game.enemyKinds[i];
                        // saveSlot cycles 0 to 29 during play, so once every 30 ticks a kind 10
                        // enemy activates slot i + 1 at its own position. Its step becomes
                        // nextInt() % 3, which Java's remainder keeps between -2 and 2 with the
                        // sign of the dividend, so it jitters toward and away.
                        if (game.enemyKinds[i] == 10) {
                            if (game.saveSlot == 0) {
                                game.enemyDamage[i + 1] = 1;
                                game.spawnX[i + 1] = game.spawnX[i];
                                game.spawnY[i + 1] = game.spawnY[i];
                            }
                            i1 = game.random.nextInt() % 3;
                        }
                        if (game.enemyKinds[i] == 11) {
                            // For kind 11, enemyHp and enemyTimer first hold its position before
                            // the move. If the move leaves both coordinates unchanged, because it
                            // is blocked or already within 5 units, it is deactivated below. Both
                            // fields are then overwritten with the player offset.
                            game.enemyHp[i] = game.spawnX[i];
                            game.enemyTimer[i] = game.spawnY[i];
                            i1 = 2;
                        } else if (game.enemyState[i] == 0 && game.hurtTimer > 1) {
                            i1 = -2;
                        }
                        // Each axis moves on its own, only when the enemy is more than 5 units
                        // away on that axis and the cell reached is passable for enemies, so a
                        // blocked enemy slides along walls. Cells are coordinate / 60, so x 130 is
                        // column 2.
                        if (game.spawnX[i] > game.viewCenterX + 5 && checkTile((game.spawnX[i] - (i1 << 2)) / 60, game.spawnY[i] / 60, 0) == 1) {
                            game.spawnX[i] -= i1 << 2;
                        }
                        if (game.spawnX[i] < game.viewCenterX - 5 && checkTile((game.spawnX[i] + (i1 << 2)) / 60, game.spawnY[i] / 60, 0) == 1) {
                            game.spawnX[i] += i1 << 2;
                        }
                        if (game.spawnY[i] > game.viewCenterY + 5 && checkTile(game.spawnX[i] / 60, (game.spawnY[i] - (i1 << 2)) / 60, 0) == 1) {
                            game.spawnY[i] -= i1 << 2;
                        }
                        if (game.spawnY[i] < game.viewCenterY - 5 && checkTile(game.spawnX[i] / 60, (game.spawnY[i] + (i1 << 2)) / 60, 0) == 1) {
                            game.spawnY[i] += i1 << 2;
                        }
                        if (game.enemyKinds[i] == 11 && game.spawnX[i] == game.enemyHp[i] && game.spawnY[i] == game.enemyTimer[i]) {
                            game.enemyDamage[i] = 0;
                        }
                        // tileMetaGrid packs the 1-based indices of the enemies in a cell as 4-bit
                        // digits. Enemies 0 then 2 in one cell give 1, then (1 << 4) + 3 = 19. An
                        // index i + 1 up to 15 fits one digit.
                        game.tileMetaGrid[game.spawnX[i] / 60][game.spawnY[i] / 60] = game.tileMetaGrid[game.spawnX[i] / 60][game.spawnY[i] / 60] << 4;
                        game.tileMetaGrid[game.spawnX[i] / 60][game.spawnY[i] / 60] += i + 1;
                        // From here enemyHp and enemyTimer hold the enemy's offset from the
                        // player, used for a contact box of up to 23 units in x and 29 in y either
                        // side.
                        game.enemyHp[i] = game.spawnX[i] - game.viewCenterX;
                        game.enemyTimer[i] = game.spawnY[i] - game.viewCenterY;
                        if (Math.abs(game.enemyHp[i]) < 24 && Math.abs(game.enemyTimer[i]) < 30 && game.enemyState[i] == 0) {
                            // With playerPose 1 the enemy loses one enemyHealth point and is
                            // knocked into 3 ticks of retreat instead of hurting the player.
                            if (game.playerPose == 1 && game.enemyKinds[i] != 11) {
                                game.enemyHealth[i]--;
                                game.enemyState[i] = 3;
                            } else {
                                // Kind 11 is removed on contact and takes 4 health, then falls
                                // through to the general hit below for 1 more, 5 in all.
                                if (game.enemyKinds[i] == 11) {
                                    game.enemyDamage[i] = 0;
                                    game.playerHealth -= 4;
                                    game.bossFlag = 0;
                                    game.viewX = 0;
                                }
                                // Knockback pushes the player 2 units away from the enemy on each
                                // axis where the cell is passable in player mode, so a held key
                                // can open a tile 3 door here.
                                if (game.spawnX[i] > game.viewCenterX && checkTile((game.viewCenterX - 2) / 60, game.viewCenterY / 60, 1) == 1) {
                                    game.viewCenterX -= 2;
                                }
                                if (game.spawnX[i] < game.viewCenterX && checkTile((game.viewCenterX + 2) / 60, game.viewCenterY / 60, 1) == 1) {
                                    game.viewCenterX += 2;
                                }
                                if (game.spawnY[i] > game.viewCenterY && checkTile(game.viewCenterX / 60, (game.viewCenterY - 2) / 60, 1) == 1) {
                                    game.viewCenterY -= 2;
                                }
                                if (game.spawnY[i] < game.viewCenterY && checkTile(game.viewCenterX / 60, (game.viewCenterY + 2) / 60, 1) == 1) {
                                    game.viewCenterY += 2;
                                }
                                // A hit starts the 3-tick hurtTimer, sets roundState to 1,
                                // reverses the player's motion and stops turning.
                                game.hurtTimer = 3;
                                game.playerHealth--;
                                game.roundState = 1;
                                game.viewX = -game.viewX;
                                game.bossFlag = 0;
                            }
                        }
                        // An enemy whose enemyHealth has run out is removed once its retreat ends.
                        if (game.enemyHealth[i] <= 0 && game.enemyState[i] == 0) {
                            game.enemyDamage[i] = 0;
                        }
                    }
                    break;
                // Patrollers keep their velocity of 4 or -4 in enemyDamage and move every tick
                // with no range check. They turn around when the tile 30 units ahead on their axis
                // holds any non-zero value, not only a checkTile wall. Kind 2 runs along x and
                // kind 4 along y.
                case 2:
                case 4:
                    if (game.enemyKinds[i] == 2) {
                        if (game.enemyDamage[i] == -4 && game.tileGrid[(game.spawnX[i] - 30) / 60][game.spawnY[i] / 60] != 0) {
                            game.enemyDamage[i] = 4;
                        }
                        if (game.enemyDamage[i] == 4 && game.tileGrid[(game.spawnX[i] + 30) / 60][game.spawnY[i] / 60] != 0) {
                            game.enemyDamage[i] = -4;
                        }
                        game.spawnX[i] += game.enemyDamage[i];
                    } else {
                        if (game.enemyDamage[i] == -4 && game.tileGrid[game.spawnX[i] / 60][(game.spawnY[i] - 30) / 60] != 0) {
                            game.enemyDamage[i] = 4;
                        }
                        if (game.enemyDamage[i] == 4 && game.tileGrid[game.spawnX[i] / 60][(game.spawnY[i] + 30) / 60] != 0) {
                            game.enemyDamage[i] = -4;
                        }
                        game.spawnY[i] += game.enemyDamage[i];
                    }
                    game.tileMetaGrid[game.spawnX[i] / 60][game.spawnY[i] / 60] = game.tileMetaGrid[game.spawnX[i] / 60][game.spawnY[i] / 60] << 4;
                    game.tileMetaGrid[game.spawnX[i] / 60][game.spawnY[i] / 60] += i + 1;
                    game.enemyHp[i] = game.spawnX[i] - game.viewCenterX;
                    game.enemyTimer[i] = game.spawnY[i] - game.viewCenterY;
                    // Touching a patrolling enemy costs 6 from playerHealth, against 1 for a
                    // chasing one.
                    if (Math.abs(game.enemyHp[i]) < 26 && Math.abs(game.enemyTimer[i]) < 30) {
                        // Nothing here limits repeats, so each tick of overlap costs another 6.
                        game.hurtTimer = 3;
                        game.playerHealth -= 6;
                    }
                    break;
                default:
                    break;
            }
        }
        // lastChaserKind keeps the kind of the last chasing enemy processed; the levelTarget guards
        // make each story entry fire only once.
        if (game.lastChaserKind == 10 && game.currentLevel == 6 && game.levelTarget < 13) {
            game.playerSide = 1;
            game.levelTarget = 13;
        }
        if (game.currentLevel == 6 && game.enemyHealth[7] == 0 && game.levelTarget < 15) {
            game.playerSide = 1;
            game.levelTarget = 15;
        }
    }

    /**
     * Returns 1 when cell (i, i1) can be entered and 0 otherwise; i2 is 1 for the player and 0 for
     * enemies. Columns 0 to 25 and rows 0 to 16 are in range, and anything outside is blocked.
     * Tiles 2 and 4 block, while other values pass, including 1 (a hole) and the 60 to 89
     * crumbling tiles. Callers divide coordinates by 60 and Java division truncates toward zero,
     * so a coordinate from -59 to -1 still maps to cell 0.
     */
    private int checkTile(int i, int i1, int i2) {
        if (i >= 0 && i1 >= 0 && i <= 25 && i1 <= 16) {
            switch (game.tileGrid[i][i1]) {
                case 2:
                case 4:
                    return 0;
                case 3:
                    // Tile 3 opens only for the player holding hasKey 1, which is used up and
                    // clears the tile, so enemies never pass it.
                    if (game.hasKey == 1 && i2 == 1) {
                        game.hasKey = 0;
                        game.tileGrid[i][i1] = 0;
                        return 1;
                    }
                    return 0;
                default:
                    return 1;
            }
        }
        return 0;
    }

    /**
     * Advances the lunge countdown in itemFlag. On lunge ticks while not falling, it moves the
     * player 30 units along the heading that run has just stored in viewY and viewTargetX.
     */
    private void updateMovement() {
        // itemFlag counts down each tick: 11 to 7 are lunge ticks, reaching 6 jumps to 1, and 1
        // clears playerPose and itemFlag. Values 2 to 4 hold playerPose at 1.
        if (game.itemFlag > 1) {
            game.itemFlag--;
        }
        if (game.itemFlag == 6) {
            game.itemFlag = 1;
        }
        if (game.itemFlag == 1) {
            game.playerPose = 0;
            game.itemFlag = 0;
        }
        if (game.itemFlag > 1 && game.itemFlag < 5) {
            game.playerPose = 1;
        }
        // run skips its own hurtTimer drop and tile effects while itemFlag is 6 or more, so this
        // branch lowers hurtTimer on lunge ticks instead.
        if (game.itemFlag > 6 && game.itemFlag < 12 && game.fallDepth == 0) {
            if (game.itemFlag == 10) {
                game.playerPose = 2;
            } else {
                game.playerPose = 3;
            }
            if (game.hurtTimer > 0) {
                game.hurtTimer--;
            }
            // The >> 12 treats sinAt and cosAt as scaled by 4096, so a full-magnitude value gives
            // 30 units a tick; viewY 2048 gives offsetY 15.
            game.cellSize = 30;
            game.offsetX = -game.viewTargetX * game.cellSize >> 12;
            game.offsetY = game.viewY * game.cellSize >> 12;
            // Tries the full move first, then only the y part using the current column gridCols,
            // then only the x part using gridRows, so a lunge into a wall slides along it.
            if (checkTile((game.viewCenterX + game.offsetX) / 60, (game.viewCenterY + game.offsetY) / 60, 1) == 1) {
                game.viewCenterX += game.offsetX;
                game.viewCenterY += game.offsetY;
                return;
            }
            if (checkTile(game.gridCols, (game.viewCenterY + game.offsetY) / 60, 1) == 1) {
                game.viewCenterY += game.offsetY;
                return;
            }
            if (checkTile((game.viewCenterX + game.offsetX) / 60, game.gridRows, 1) == 1) {
                game.viewCenterX += game.offsetX;
            }
        }
    }

    public final void run() {
        // Any exception, including a division by zero at depthScale, leaves the loop and ends the
        // thread silently.
        try {
            while (true) {
                // gameState 3 is play; any other state runs the menu animation in the final
                // branch.
                if (game.gameState == 3) {
                        // playerSide 1 plays story entry levelTarget. doorState counts ticks up to
                        // lines * 10 + 2, and trapState fades in over the first 3 ticks and out
                        // over the last 3 in steps of 24. With 2 lines the end is 22, and
                        // doorState 19, 20, 21 and 22 give 72, 48, 24 and 0.
                        if (game.playerSide == 1) {
                            if (game.doorState < game.storyLines[game.levelTarget].length * 10 + 2) {
                                game.doorState++;
                            }
                            if (game.doorState < 4) {
                                game.trapState = (byte) (game.doorState * 24);
                            }
                            if (game.doorState > game.storyLines[game.levelTarget].length * 10 - 2) {
                                game.trapState = (byte) ((game.storyLines[game.levelTarget].length * 10 + 2 - game.doorState) * 24);
                            }
                            // At the end, entries 0 to 8, 13 and 15 to 17 chain into the next one,
                            // while 9 to 12, 14 and 18 or more return to play. Entries therefore
                            // run as 0 to 9, 13 to 14 and 15 to 18.
                            if (game.doorState == game.storyLines[game.levelTarget].length * 10 + 2) {
                                if (game.levelTarget > 8 && game.levelTarget != 13 && game.levelTarget != 15 && game.levelTarget != 16 && game.levelTarget != 17) {
                                    game.playerSide = 0;
                                } else {
                                    game.levelTarget++;
                                }
                                game.doorState = 0;
                                game.trapState = 0;
                            }
                            // updateMovement lowers itemFlag 4 to 3, so playerPose stays at 1
                            // during these entries.
                            if (game.levelTarget < 9) {
                                game.playerPose = 0;
                                game.itemFlag = 4;
                                updateMovement();
                            }
                            // Entry 4 sets the cell at column 3, row 4 to 0 on each tick it is
                            // shown.
                            if (game.levelTarget == 4) {
                                game.tileGrid[3][4] = 0;
                            }
                            // Entries 4, 6 and 8 keep enemies moving during the text. An
                            // enemyState of 3 on enemy 0, set when pose 1 strikes it, shows pose
                            // 2.
                            if (game.levelTarget == 6 || game.levelTarget == 8 || game.levelTarget == 4) {
                                moveEnemies();
                                if (game.enemyState[0] == 3) {
                                    game.playerPose = 2;
                                }
                                game.frameCounter = (game.frameCounter + 1) % 2;
                            }
                            if (game.levelTarget == 10) {
                                game.tileGrid[4][4] = 0;
                                game.tileGrid[5][4] = 0;
                            }
                            // Entry 15 leaves play on the first tick it is reached. It sets
                            // gameState 2, resets menuSelection and timerB with fadeLevel 15 for
                            // the menu slide, and stops music. Entry 18 does the same once it has
                            // ended, and also sets resetFlag.
                            if (game.levelTarget == 15) {
                                game.menuCursor = 2;
                                game.gameState = 2;
                                game.menuSelection = 0;
                                game.timerB = 0;
                                game.fadeLevel = 15;
                                game.midiPlayer.stop();
                            }
                            if (game.levelTarget == 18 && game.playerSide == 0) {
                                game.resetFlag = true;
                                game.menuCursor = 2;
                                game.gameState = 2;
                                game.menuSelection = 0;
                                game.timerB = 0;
                                game.fadeLevel = 15;
                                game.midiPlayer.stop();
                            }
                        } else if (game.phase > 0) {
                            if (game.stateFlag == 0) {
                                if (game.mapRows > 12 && game.mapRows < 24) {
                                    game.phase++;
                                }
                                if (game.mapRows > 18) {
                                    game.mapRows--;
                                }
                                if (game.mapRows < 18) {
                                    game.mapRows++;
                                }
                                game.viewX = 0;
                                game.bossFlag = 0;
                                game.itemFlag = 0;
                                game.actionTimer = (game.actionTimer + 1) % 5;
                                if (game.actionTimer == 0) {
                                    game.actionTimer = 1;
                                }
                            }
                            // stateFlag 1 is death (from phase 21) or a fall (from phase 30).
                            // phase climbs to 30 and stops, raising actionTimer on every third
                            // phase until it reaches 2; from 21 that takes 9 ticks.
                            if (game.stateFlag == 1 && game.phase != 30) {
                                game.viewX = 0;
                                game.bossFlag = 0;
                                game.itemFlag = 0;
                                game.phase++;
                                if (game.phase % 3 == 0 && game.actionTimer < 2) {
                                    game.actionTimer++;
                                }
                            }
                            // Transitions end here once phase is 30 with resetFlag set, which the
                            // exit, death and fall paths all set. This returns to gameState 2 with
                            // the same menu reset as the story endings.
                            if (game.resetFlag && game.phase == 30) {
                                game.gameState = 2;
                                game.menuSelection = 0;
                                game.timerB = 0;
                                game.fadeLevel = 15;
                                game.midiPlayer.stop();
                            }
                        } else {
                            // bossFlag turns the heading: mapRows counts steps of 15 degrees. The
                            // wraps below keep it in 0 to 24, so 25 becomes 1 and -1 becomes 23,
                            // while 24 stays.
                            if (game.bossFlag == 1) {
                                game.mapRows--;
                            }
                            if (game.bossFlag == -1) {
                                game.mapRows++;
                            }
                            if (game.mapRows < 0) {
                                game.mapRows += 24;
                            }
                            if (game.mapRows > 24) {
                                game.mapRows -= 24;
                            }
                            game.viewY = game.cosAt(game.mapRows * 15);
                            game.viewTargetX = game.sinAt(game.mapRows * 15);
                            // viewX is the walking direction and speed, and moving requires no
                            // fall and an itemFlag below 2. The step is viewX * 32 times sin or
                            // cos over 8192, so viewX 1 at full magnitude moves 16 units a tick.
                            // Both values are printed to standard output on each step.
                            if (game.viewX != 0 && game.fallDepth == 0 && game.itemFlag < 2) {
                                game.cellSize = game.viewX << 5;
                                System.out.println("iAngleK=" + game.cellSize + " iWallAngle=" + game.mapRows + " iTanX=" + game.viewTargetX);
                                game.offsetX = -game.viewTargetX * game.cellSize >> 13;
                                game.offsetY = game.viewY * game.cellSize >> 13;
                                // Uses the same full, y-only, x-only order as a lunge, so walking
                                // into a wall slides along it.
                                if (checkTile((game.viewCenterX + game.offsetX) / 60, (game.viewCenterY + game.offsetY) / 60, 1) == 1) {
                                    game.viewCenterX += game.offsetX;
                                    game.viewCenterY += game.offsetY;
                                } else if (checkTile(game.gridCols, (game.viewCenterY + game.offsetY) / 60, 1) == 1) {
                                    game.viewCenterY += game.offsetY;
                                } else if (checkTile((game.viewCenterX + game.offsetX) / 60, game.gridRows, 1) == 1) {
                                    game.viewCenterX += game.offsetX;
                                }
                                System.out.println("iX=" + game.viewCenterX + " iY=" + game.viewCenterY);
                            }
                            updateMovement();
                            game.updateGridMetrics();
                            // Rotates the offset vector by the heading plus 5 degrees with a 2x2
                            // rotation, then scales its Y part by 10 / depthScale; depthScale 0
                            // ends the loop through the outer catch.
                            game.viewY = game.cosAt(game.mapRows * 15 + 5);
                            game.viewTargetX = game.sinAt(game.mapRows * 15 + 5);
                            game.offsetX = game.viewY * game.offsetXFromCenter - game.viewTargetX * game.offsetYFromCenter >> 12;
                            game.offsetY = game.viewTargetX * game.offsetXFromCenter + game.viewY * game.offsetYFromCenter >> 12;
                            game.offsetXFromCenter = game.offsetX;
                            game.offsetYFromCenter = game.offsetY;
                            game.offsetYFromCenter = game.offsetYFromCenter * 10 / game.depthScale;
                            // Enemies move after the player, so their contact test uses this
                            // tick's player position.
                            moveEnemies();
                            // Tile effects and the hurtTimer drop are skipped on lunge ticks, when
                            // itemFlag is 7 to 11.
                            if (game.itemFlag < 6) {
                                // Once started, fallDepth climbs 3 per tick; from 1 it passes 30
                                // after 10 ticks and starts the transition to phase 30.
                                if (game.fallDepth > 0) {
                                    game.fallDepth += 3;
                                }
                                if (game.fallDepth > 12) {
                                    game.hurtTimer = 3;
                                }
                                if (game.fallDepth >= 30) {
                                    game.resetFlag = true;
                                    game.stateFlag = 1;
                                    game.phase = 30;
                                }
                                // hurtTimer is a short countdown, set to 3 on each hit and
                                // lowered once per tick.
                                if (game.hurtTimer > 0) {
                                    game.hurtTimer--;
                                }
                                // Tile 6 hurts only while pauseTimer is 21 to 39, which is 19 of
                                // every 40 ticks. Each hit takes 4 health and sets hitFlag 3,
                                // giving one tick of reversed motion before the end-of-tick
                                // hitFlag check stops it.
                                if (game.tileGrid[game.gridCols][game.gridRows] == 6 && game.pauseTimer > 20) {
                                    game.hurtTimer = 3;
                                    game.playerHealth -= 4;
                                    game.hitFlag = 3;
                                    game.viewX = -game.viewX;
                                }
                                // While attacking (pose 1), the cell 32 units ahead along the
                                // heading is struck: tile 8 is cleared and tile 21 becomes 11, the
                                // health pickup handled below.
                                if (game.playerPose == 1) {
                                    game.offsetX = -1 * game.sinAt(game.mapRows * 15) << 5 >> 12;
                                    game.offsetY = game.cosAt(game.mapRows * 15) << 5 >> 12;
                                    if (game.tileGrid[(game.viewCenterX + game.offsetX) / 60][(game.viewCenterY + game.offsetY) / 60] == 8) {
                                        game.tileGrid[(game.viewCenterX + game.offsetX) / 60][(game.viewCenterY + game.offsetY) / 60] = 0;
                                    }
                                    if (game.tileGrid[(game.viewCenterX + game.offsetX) / 60][(game.viewCenterY + game.offsetY) / 60] == 21) {
                                        game.tileGrid[(game.viewCenterX + game.offsetX) / 60][(game.viewCenterY + game.offsetY) / 60] = 11;
                                    }
                                }
                                // Tiles 7 and 12 hurt on every tick the player stands on them,
                                // with no pauseTimer gate.
                                if (game.tileGrid[game.gridCols][game.gridRows] == 7) {
                                    game.hurtTimer = 3;
                                    game.playerHealth -= 4;
                                    game.hitFlag = 3;
                                    game.viewX = -game.viewX;
                                }
                                if (game.tileGrid[game.gridCols][game.gridRows] == 12) {
                                    game.hurtTimer = 3;
                                    game.playerHealth -= 4;
                                    game.hitFlag = 3;
                                    game.viewX = -game.viewX;
                                }
                                // Tile 5 becomes 60, which starts the 30-tick count in
                                // moveEnemies.
                                if (game.tileGrid[game.gridCols][game.gridRows] == 5) {
                                    game.tileGrid[game.gridCols][game.gridRows] = 60;
                                }
                                // Tiles 51 and 53 start story entry 10, which clears the cells at
                                // columns 4 and 5 of row 4.
                                if (game.tileGrid[game.gridCols][game.gridRows] == 51 || game.tileGrid[game.gridCols][game.gridRows] == 53) {
                                    game.playerSide = 1;
                                    game.levelTarget = 10;
                                }
                                // Tiles 40 and 52 start the level-exit transition when none is
                                // running. On level 5, story entry 12 is queued as well; run
                                // checks playerSide before phase, so the entry plays before the
                                // transition.
                                if ((game.tileGrid[game.gridCols][game.gridRows] == 40 || game.tileGrid[game.gridCols][game.gridRows] == 52) && game.phase == 0) {
                                    if (game.currentLevel == 5) {
                                        game.playerSide = 1;
                                        game.levelTarget = 12;
                                        game.tileGrid[22][12] = 0;
                                    }
                                    game.resetFlag = true;
                                    game.stateFlag = 0;
                                    game.phase = 1;
                                }
                                // Tile 1 starts a fall unless one is already running.
                                if (game.tileGrid[game.gridCols][game.gridRows] == 1 && game.fallDepth == 0) {
                                    game.fallDepth = 1;
                                }
                                // The pickup needs the position to be more than pickupMargin
                                // inside the cell on every side; with 15 that is 16 to 44 of the
                                // 60-unit cell.
                                if (game.tileGrid[game.gridCols][game.gridRows] == 11 && game.viewCenterX % 60 > game.pickupMargin && game.viewCenterX % 60 < 60 - game.pickupMargin && game.viewCenterY % 60 > game.pickupMargin && game.viewCenterY % 60 < 60 - game.pickupMargin) {
                                    game.playerHealth += 15;
                                    // Health is capped at 41, so a pickup at 30 gives 41, not 45.
                                    if (game.playerHealth > 41) {
                                        game.playerHealth = 41;
                                    }
                                    game.tileGrid[game.gridCols][game.gridRows] = 0;
                                }
                                if (game.tileGrid[game.gridCols][game.gridRows] == 9 && game.viewCenterX % 60 > game.pickupMargin && game.viewCenterX % 60 < 60 - game.pickupMargin && game.viewCenterY % 60 > game.pickupMargin && game.viewCenterY % 60 < 60 - game.pickupMargin) {
                                    game.hasKey = 1;
                                    game.tileGrid[game.gridCols][game.gridRows] = 0;
                                }
                                // Health 0 still lives; below 0 the death transition starts at
                                // phase 21 with pose 4.
                                if (game.playerHealth < 0 && game.phase < 21) {
                                    game.playerPose = 4;
                                    game.resetFlag = true;
                                    game.stateFlag = 1;
                                    game.phase = 21;
                                    game.actionTimer = 0;
                                }
                            }
                            // actionTimer cycles 1 to 4 while the player walks or turns: moving
                            // from 0 starts it at 1, and 4 wraps through 0 back to 1. When both
                            // viewX and bossFlag are 0 in play, it returns to 0.
                            if (game.viewX == 0 && game.bossFlag == 0 || game.actionTimer != 0) {
                                if (game.viewX == 0 && game.bossFlag == 0 || game.actionTimer <= 0) {
                                    if (game.phase == 0) {
                                        game.actionTimer = 0;
                                    }
                                } else {
                                    game.actionTimer = (game.actionTimer + 1) % 5;
                                    if (game.actionTimer == 0) {
                                        game.actionTimer = 1;
                                    }
                                }
                            } else {
                                game.actionTimer = 1;
                            }
                            // pauseTimer cycles 0 to 39 for the tile 6 gate, frameCounter toggles
                            // between 0 and 1, and saveSlot cycles 0 to 29 for the kind 10 spawns.
                            // eventFlag, once above 0, counts up by one each tick.
                            game.pauseTimer = (game.pauseTimer + 1) % 40;
                            game.frameCounter = game.frameCounter + 1 & 1;
                            game.saveSlot = (byte) ((game.saveSlot + 1) % 30);
                            if (game.eventFlag > 0) {
                                game.eventFlag++;
                            }
                            // hitFlag counts down from 3; on reaching 1 it stops motion and
                            // turning, which ends the bounce from a damaging tile.
                            if (game.hitFlag > 0) {
                                game.hitFlag--;
                            }
                            if (game.hitFlag == 1) {
                                game.bossFlag = 0;
                                game.viewX = 0;
                            }
                            // While roundState is 0, motion and turning are cleared after this
                            // tick's move. An enemy hit sets roundState to 1, which stops this.
                            if (game.roundState == 0) {
                                game.bossFlag = 0;
                                game.viewX = 0;
                            }
                        }
                        // Each tick sleeps frameDelay + 20 ms; from the menu's 140 it falls 20
                        // per tick to 20, so play settles at 40 ms after 6 ticks.
                        if (game.frameDelay > 20) {
                            game.frameDelay -= 20;
                        }
                    } else {
                    // Outside play, enemyKinds 10 to 16 hold menu bob offsets:
                    // sinAt(menuSelection) times 3, 5 and so on up to 15, over 4096, so at full
                    // magnitude they peak at 3 to 15. menuSelection steps 10 a tick, a full 360 in
                    // 36 ticks.
                    game.enemyKinds[10] = (byte) (game.sinAt(game.menuSelection) * 3 >> 12);
                    game.enemyKinds[11] = (byte) (game.sinAt(game.menuSelection) * 5 >> 12);
                    game.enemyKinds[12] = (byte) (game.sinAt(game.menuSelection) * 7 >> 12);
                    game.enemyKinds[13] = (byte) (game.sinAt(game.menuSelection) * 9 >> 12);
                    game.enemyKinds[14] = (byte) (game.sinAt(game.menuSelection) * 11 >> 12);
                    game.enemyKinds[15] = (byte) (game.sinAt(game.menuSelection) * 13 >> 12);
                    game.enemyKinds[16] = (byte) (game.sinAt(game.menuSelection) * 15 >> 12);
                    // timerB eases in: fadeLevel falls by 1 and is added each tick. From fadeLevel
                    // 15 and timerB 0 the steps are 14, 13 and so on down to 1, summing to exactly
                    // 105 after 14 ticks, where it stops.
                    if (game.timerB < 105) {
                        game.fadeLevel--;
                        game.timerB += game.fadeLevel;
                    }
                    // stageState -2 spins the heading one 15-degree step a tick, wrapping 23 to 0.
                    if (game.stageState == -2) {
                        game.mapRows++;
                        if (game.mapRows == 24) {
                            game.mapRows = 0;
                        }
                    }
                    game.menuSelection = (game.menuSelection + 10) % 360;
                    // The menu runs at 140 + 20 ms a tick, and play lowers frameDelay back toward
                    // 20.
                    game.frameDelay = 140;
                    game.saveSlot++;
                    if (game.saveSlot > 1000) {
                        game.saveSlot = 0;
                    }
                    // While stageState is below -2, every 25 ticks it rises by one and loadImages
                    // runs, until it reaches -2 and the spin starts.
                    if (game.saveSlot == 25 && game.stageState < -2) {
                        game.stageState++;
                        game.saveSlot = 0;
                        game.loadImages();
                    }
                }
                // serviceRepaints returns only after the pending paint completes, so each frame is
                // drawn from this tick's state before the next update.
                game.gameCanvas.repaint();
                game.gameCanvas.serviceRepaints();
                try {
                    // An interrupted or failed sleep is ignored and the loop carries on.
                    Thread.sleep(game.frameDelay + 20);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            // Returning ends the thread; nothing here restarts it.
            return;
        }
    }

    /**
     * Only stores the game. run reads its fields from the first tick, so they must be set up
     * before the thread starts, or the resulting exception ends the loop.
     */
    public GameLoop(DungeonStorm dungeonStorm) {
        game = dungeonStorm;
    }
}
