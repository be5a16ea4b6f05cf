/*
 * Drives the running game from JUnit through key events and checks how level 0 behaves: the hero's
 * walking and blocking, the party following, the monster's sleep, patrol, chase and giving up, a
 * scripted walk, and the slides and strikes of a battle. The helpers build on each other: watch
 * polls a Check against wall-clock time, holdUntil holds a key inside watch, walk adds fighting
 * through any battle met, and freshLevel0 puts every test at one known starting point. The static
 * walkAction and fights carry results from the helpers back to the tests, so each test should
 * begin with freshLevel0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class ActorTest extends Player {
    /** Level 0 actors: the two party members, the elder, the monster, page 3's effect and the stone. */
    static final int FIRST = 1, SECOND = 2, ELDER = 4, MONSTER = 7, EFFECT = 9, STONE = 11;

    /** The hero's action while the last walk's key was still held. */
    static int walkAction;
    /**
     * Incremented by each call of fight, so a test can compare it before and after walking to
     * prove that no battle started.
     */
    static int fights;

    static Actor actor(int index) {
        return World.getScene().getActor(index);
    }

    static Actor hero() {
        return World.getScene().getPlayer();
    }

    /** From the first banner to the end of the battle. */
    static boolean fighting() {
        return Battle.iconLeft != null || Battle.instance != null;
    }

    /** Waits for a state that may last a single frame. */
    static void watch(String what, Check check) throws Exception {
        // The check is polled every 2 ms of real time, not once per frame, and an exception it
        // throws, such as a failed assertion, ends the wait at once.
        for (long end = System.currentTimeMillis() + 30000; !check.done(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /**
     * The start count is taken when the check is made, not on its first poll, so frames(3) made
     * before a key press counts from the press: made at frame 100, it holds from frame 103.
     */
    static Check frames(final int count) {
        final int from = World.getFrameCount();
        return new Check() {
            public boolean done() {
                return World.getFrameCount() >= from + count;
            }
        };
    }

    /** Holds a key until the check holds or a battle starts. */
    static void holdUntil(int key, final Check until) throws Exception {
        // The release sits in the finally block so that a timeout or a failed assertion never
        // leaves the key held for the next test.
        display("keyPressed", key);
        try {
            watch("walking", new Check() {
                public boolean done() throws Exception {
                    // While the wanted check fails, a starting battle ends the hold early and
                    // walkAction keeps its old value; only on success is the hero's frame
                    // recorded, or -1 when there is no scene.
                    if (!until.done()) {
                        return fighting();
                    }
                    Actor hero = World.getScene() == null ? null : hero();
                    walkAction = hero == null ? -1 : hero.frame;
                    return true;
                }
            });
        } finally {
            display("keyReleased", key);
        }
    }

    /** Walks with a key until the check holds; a battle met on the way is fought through. */
    static void walk(int key, Check until) throws Exception {
        holdUntil(key, until);
        if (fighting()) {
            fight();
        }
        // Three more frames let the hero settle into his standing frame before the caller reads
        // it.
        waitFor("the hero to stand", frames(3));
    }

    /** Holds until the hero has not moved for three frames (outside scripts), or the other check holds. */
    static Check stopped(final Check or) {
        // Holds the last x, y and the frame of the last change; the -1 start makes the first poll
        // always count as a change.
        final int[] last = {-1, -1, World.getFrameCount()};
        return new Check() {
            public boolean done() throws Exception {
                Actor hero = hero();
                // A running script restarts the count, so a hero held still by a script is not
                // taken for stopped.
                if (hero.x != last[0] || hero.y != last[1] || scripting()) {
                    last[0] = hero.x;
                    last[1] = hero.y;
                    last[2] = World.getFrameCount();
                }
                // With the last change at frame 50, the check holds from frame 54 on.
                return World.getFrameCount() > last[2] + 3 || or != null && or.done();
            }
        };
    }

    static void walkToStop(int key) throws Exception {
        walk(key, stopped(null));
    }

    /** One step of 8 px: a key let go before the game reads it still counts once. */
    static void step(int key, final Check or) throws Exception {
        // The frame check is made before the press, so its two frames count from the press.
        final Check frame = frames(2);
        display("keyPressed", key);
        display("keyReleased", key);
        watch("a step", new Check() {
            public boolean done() throws Exception {
                return frame.done() || or.done();
            }
        });
    }

    /** Fights with basic attacks (six a turn) and closes every notice, until the battle is over. */
    static void fight() throws Exception {
        fights++;
        // Pressing '1' then FIRE every round both picks attacks and closes any notice, and the 180
        // s limit fails a battle that never ends.
        for (long end = System.currentTimeMillis() + 180000; fighting(); ) {
            assertTrue("the battle ends in time", System.currentTimeMillis() < end);
            press('1');
            press(FIRE);
        }
    }

    /** Walks down from the level's middle row, then towards the monster, until a battle starts. */
    static void meet(Actor monster) throws Exception {
        Actor hero = hero();
        while (!fighting()) {
            int dx = monster.x - hero.x;
            int dy = monster.y - hero.y;
            // Below row 168 he goes straight down; then along the longer axis. Hero at (200,170)
            // and monster at (120,180) give dx -80 and dy 10, so LEFT, and the aim is redone every
            // two frames.
            int key = hero.y < 168 ? DOWN : Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? LEFT : RIGHT) : dy < 0 ? UP : DOWN;
            holdUntil(key, frames(2));
        }
    }

    /**
     * Level 0 loaded afresh, as the scene data places its actors, with the hero just back from level 1 on its
     * arrival point (264,120), facing left. The way to the east exit goes along the walls.
     */
    static void freshLevel0() throws Exception {
        // No scene means the title screen, so a new game is started first.
        if (World.getScene() == null) {
            newGame();
        }
        // A circuit along the walls reaches the exit; it repeats until the level changes.
        while (World.getScene().level == 0) {
            walkToStop(LEFT);
            walkToStop(UP);
            walkToStop(RIGHT);
            walk(DOWN, new Check() {
                public boolean done() {
                    return World.getScene() == null || World.getScene().level != 0;
                }
            });
        }
        // Walking left from the next level returns the hero to level 0, and the check waits for
        // his arrival point there.
        walk(LEFT, new Check() {
            public boolean done() {
                WorldScene scene = World.getScene();
                return scene != null && scene.level == 0 && scene.getPlayer() != null && scene.getPlayer().x == 264
                        && scene.getPlayer().y == 120;
            }
        });
        waitFor("the scene to run", frames(10));
    }

    static void assertCamera(Actor hero) {
        WorldScene scene = World.getScene();
        int w = GameCanvas.getScreenWidth();
        int h = GameCanvas.getScreenHeight();
        // The expected camera is the hero's position less half the screen, clamped to the level: a
        // hero at x 50 on a 176 px screen gives -38, so 0.
        assertEquals("the camera centres the hero", GameUtils.clamp(hero.x - w / 2, 0, scene.cameraMaxX - w), scene.cameraX);
        assertEquals(GameUtils.clamp(hero.y - h / 2, 0, scene.cameraMaxY - h), scene.cameraY);
    }

    static void assertBehind(Actor leader, Actor follower, int dx, int dy) {
        assertEquals(leader.x + dx, follower.x);
        assertEquals(leader.y + dy, follower.y);
        assertEquals("facing as the leader", leader.frame, follower.frame);
    }

    /**
     * The patrol bounds are inclusive at both ends.
     */
    static boolean inBox(Actor monster) {
        return monster.x >= monster.patrolMinX && monster.x <= monster.patrolMaxX && monster.y >= monster.patrolMinY
                && monster.y <= monster.patrolMaxY;
    }

    @Test
    public void heroWalksWithTheArrowsBlockedByWallsAndTheOtherHeight() throws Exception {
        freshLevel0();
        final Actor hero = hero();
        walkToStop(UP);
        // The asserts show that each walking action is the standing frame of that direction plus
        // 4: up 4 and 0, down 5 and 1, left 6 and 2, right 7 and 3.
        assertEquals("walks up", 4, walkAction);
        assertEquals("stands facing up", 0, hero.frame);
        assertEquals("the raised ground stops him from below", 88, hero.y);
        walk(LEFT, new Check() {
            public boolean done() {
                return hero.x <= 160;
            }
        });
        assertEquals(6, walkAction);
        assertEquals(2, hero.frame);
        assertCamera(hero);
        walkToStop(LEFT);
        assertEquals("the west wall", 23, hero.x);
        // From the west wall, going up to row 72 puts him on the line of the connector, so walking
        // right climbs it.
        walk(UP, new Check() {
            public boolean done() {
                return hero.y <= 72;
            }
        });
        walkToStop(RIGHT);
        assertEquals(7, walkAction);
        assertEquals(3, hero.frame);
        assertTrue("over the connector onto the raised ground", hero.x >= 208);
        assertCamera(hero);
        walkToStop(DOWN);
        assertEquals(5, walkAction);
        assertEquals(1, hero.frame);
        assertEquals("the ground below stops him from above", 79, hero.y);
        walkToStop(LEFT);
        assertEquals("back down over the connector", 23, hero.x);
    }

    @Test
    public void partyJoinsAtTheEldersQuestionAndFollowsTwoStepsBehind() throws Exception {
        freshLevel0();
        final Actor hero = hero();
        Actor first = actor(FIRST);
        Actor second = actor(SECOND);
        // Neither party member is active before the elder's question.
        assertFalse(first.active || second.active);
        walkToStop(UP);
        walk(LEFT, new Check() {
            public boolean done() {
                return hero.x <= 160;
            }
        });
        walk(UP, new Check() {
            public boolean done() {
                return hero.y <= 80;
            }
        });
        press(FIRE);
        // FIRE is pressed until the script ends, which answers the question and closes each line.
        while (scripting()) {
            press(FIRE);
        }
        assertEquals("joined at the question", 1, ScriptEngine.variables[11]);
        assertTrue(first.active && second.active);
        final int x = hero.x;
        final int y = hero.y;
        // After 48 px to the left, each follower stands 16 px to the right of the one ahead; after
        // walking down, 16 px above.
        walk(LEFT, new Check() {
            public boolean done() {
                return hero.x <= x - 48;
            }
        });
        assertBehind(hero, first, 16, 0);
        assertBehind(first, second, 16, 0);
        walk(DOWN, new Check() {
            public boolean done() {
                return hero.y >= y + 48;
            }
        });
        assertBehind(hero, first, 0, -16);
        assertBehind(first, second, 0, -16);
    }

    @Test
    public void monsterSleepsAfterAFightPatrolsNoticesTheHeroChasesAndGivesUp() throws Exception {
        freshLevel0();
        final Actor hero = hero();
        final Actor monster = actor(MONSTER);
        meet(monster);
        fight();
        // The frame and fight count at the battle's end are the base for the sleep and no-fight
        // checks below.
        int fought = World.getFrameCount();
        int battles = fights;
        int x = monster.x;
        int y = monster.y;
        assertFalse("asleep after the fight", monster.awake);
        // He is brought to x 208 or further before walking up and left past the sleeping monster.
        if (hero.x < 208) {
            walk(RIGHT, new Check() {
                public boolean done() {
                    return hero.x >= 208;
                }
            });
        }
        walkToStop(UP);
        walkToStop(LEFT);
        assertEquals("no fight while it sleeps", battles, fights);
        assertEquals("it lies still", x, monster.x);
        assertEquals(y, monster.y);
        waitFor("the monster to wake", 60000, new Check() {
            public boolean done() {
                return monster.awake && !monster.chasing;
            }
        });
        // More than 350 frames must pass between the battle and waking.
        assertTrue("it slept a while", World.getFrameCount() - fought > 350);
        // The check remembers having seen the monster at an end of its box and holds once it has
        // left that end, which is a turn; every poll also checks that it patrols at speed 2 inside
        // the box.
        watch("the monster to turn at an end of its box", new Check() {
            boolean atEnd;

            public boolean done() {
                assertTrue("patrols inside its box", inBox(monster) && !monster.chasing && monster.speed == 2);
                boolean end = monster.patrolX ? monster.x == monster.patrolMinX || monster.x == monster.patrolMaxX
                        : monster.y == monster.patrolMinY || monster.y == monster.patrolMaxY;
                atEnd |= end;
                return atEnd && !end;
            }
        });
        // back along the row under the raised ground (east of page 3's trigger), then a step at a time down
        // towards the middle of its box, to wait there
        Check noticed = new Check() {
            public boolean done() {
                return monster.chasing;
            }
        };
        // The column is the box's middle clamped to 208..280 and the row lies 24 px above its
        // middle: a box of x 200..300 and y 150..200 gives column 250 and row 151.
        int column = GameUtils.clamp((monster.patrolMinX + monster.patrolMaxX) / 2, 208, 280);
        int row = (monster.patrolMinY + monster.patrolMaxY) / 2 - 24;
        // Single steps let the approach stop as soon as the monster notices him, before he is
        // caught.
        while (!monster.chasing && hero.x < column - 4) {
            step(RIGHT, noticed);
        }
        while (!monster.chasing && hero.y < row) {
            step(DOWN, noticed);
        }
        watch("the monster to notice the hero", noticed);
        assertEquals("chases faster", 6, monster.speed);
        assertEquals("and sees further", 48, monster.rangeRight);
        // Going up to row 88 reaches the raised ground, unless the monster gives up on the way.
        holdUntil(UP, new Check() {
            public boolean done() {
                return hero.y <= 88 || !monster.chasing;
            }
        });
        // If it still chases, walking left until he stands still or it gives up ends the chase.
        if (monster.chasing) {
            walk(LEFT, stopped(new Check() {
                public boolean done() {
                    return !monster.chasing;
                }
            }));
        }
        assertEquals("not caught", battles, fights);
        assertFalse("gives up", monster.chasing);
        assertEquals(2, monster.speed);
        assertEquals(32, monster.rangeRight);
        // Giving up sets a new patrol box around where the monster stands.
        assertTrue("a new box where it gave up", inBox(monster));
    }

    @Test
    public void scriptedWalkReachesItsTargetAndEnds() throws Exception {
        freshLevel0();
        final Actor elder = actor(ELDER);
        walk(LEFT, new Check() {
            public boolean done() throws Exception {
                return scripting();
            }
        });
        watch("the elder to walk down", new Check() {
            public boolean done() {
                return elder.moving && elder.frame == 5 && elder.y > 72;
            }
        });
        assertTrue("the effect shows", actor(EFFECT).active);
        watch("the elder to stop", new Check() {
            public boolean done() {
                return !elder.moving;
            }
        });
        // The elder moves speed pixels a frame, so he may stop up to one step from his target of
        // 104.
        assertTrue("within a step of 32 px down", Math.abs(elder.y - 104) <= elder.speed);
        assertEquals("stands facing down", 1, elder.frame);
        assertEquals(-1, elder.targetY);
        assertEquals(0, elder.dy);
        waitFor("the page to end", new Check() {
            public boolean done() throws Exception {
                return !scripting();
            }
        });
        // When the page ends the elder is back at row 72, where he started.
        assertEquals("flashed back", 72, elder.y);
        assertFalse("the page ran to its end", actor(STONE).active);
        assertEquals(8, hero().speed);
        waitFor("the effect to go after one play", new Check() {
            public boolean done() {
                return !actor(EFFECT).active;
            }
        });
    }

    @Test
    public void battleSidesApproachStrikeAreKnockedBackOnAMissAndReturn() throws Exception {
        freshLevel0();
        Hero player = World.getPlayer();
        short agility = player.agility;
        // dodging is agility out of 1000: every blow of the enemy misses
        player.agility = 1000;
        // The finally block restores the hero's agility so later tests fight with his own value.
        try {
            meet(actor(MONSTER));
            waitFor("the battle", new Check() {
                public boolean done() {
                    return Battle.instance != null && Battle.instance.particles != null;
                }
            });
            final Battle battle = Battle.instance;
            final Slider hero = battle.playerSide;
            final Slider enemy = battle.enemySide;
            final int home = hero.x;
            final int enemyHome = enemy.x;
            // If a press is missed the pad stays open, so the attack and the hold of the left soft
            // key are retried until the turn's action slots exist.
            while (battle.actionSlots == null) {
                // one attack for the first turn, so that the enemy lives to answer
                press('1');
                holdUntil(LEFT_SOFT, new Check() {
                    final Check frame = frames(3);

                    public boolean done() throws Exception {
                        return battle.actionSlots != null || frame.done();
                    }
                });
            }
            watch("the hero to slide towards the enemy", new Check() {
                public boolean done() {
                    return hero.frame == 2 && hero.x < home && !hero.flipX;
                }
            });
            // The hero strikes at 80 px to the right of the enemy's home, and that is the exact x
            // checked.
            watch("the hero to strike 80 px short of the enemy", new Check() {
                public boolean done() {
                    return hero.x == enemyHome + 80 && hero.frame == 3;
                }
            });
            watch("the enemy to reel", new Check() {
                public boolean done() {
                    return enemy.frame == 1;
                }
            });
            Actor spark = null;
            // The last particle still playing is taken as the spark of this blow.
            for (int i = 0; i < battle.particles.length; i++) {
                if (!battle.particles[i].actionDone) {
                    spark = battle.particles[i];
                }
            }
            assertTrue("a spark where the blow lands", spark != null);
            final Actor hit = spark;
            int from = World.getFrameCount();
            watch("the spark to play", new Check() {
                public boolean done() {
                    return hit.actionDone;
                }
            });
            int played = World.getFrameCount() - from;
            // The spark's frame count must lie within 4..8, which shows it played once and did not
            // loop.
            assertTrue("the spark plays once: " + played, played >= 4 && played <= 8);
            watch("the hero to slide back, turned away", new Check() {
                public boolean done() {
                    return hero.frame == 2 && hero.flipX;
                }
            });
            watch("the hero home, facing the enemy", new Check() {
                public boolean done() {
                    return hero.x == home && !hero.flipX;
                }
            });
            watch("the enemy to vanish", new Check() {
                public boolean done() {
                    return !enemy.visible;
                }
            });
            watch("the enemy to strike 80 px short of the hero", new Check() {
                public boolean done() {
                    return enemy.visible && enemy.x == home - 80 && enemy.frame == 3;
                }
            });
            // The enemy's miss pushes the hero 15 px to the right of his home before he returns.
            watch("the hero to be knocked back by the miss", new Check() {
                public boolean done() {
                    return hero.x == home + 15;
                }
            });
            watch("the hero back in place", new Check() {
                public boolean done() {
                    return hero.x == home;
                }
            });
            watch("the enemy home", new Check() {
                public boolean done() {
                    return enemy.x == enemyHome && enemy.visible;
                }
            });
            // The rest of the battle is fought through so the next test starts outside it.
            fight();
        } finally {
            player.agility = agility;
        }
    }
}
