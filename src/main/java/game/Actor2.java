/*
 * Game actor whose behaviour, size, drawing and collision response are all chosen by its integer
 * type, with each type running a small state machine in update keyed on mode and on ticks elapsed
 * since stateTick. The static factories build one type each and put it in place through
 * notifyCollision (createPanel through resetPosition); update then advances it each tick, render
 * and renderEffect draw it, and onCollision routes contacts between two Actor2 instances to
 * per-type helpers. Shared static state ties the actors together: slotStates packs two bits per
 * grid slot, selectedSlot is moved by both the cursor and the selector, blink and armed pass
 * charging input from the selector's handleInput to render and onCollision, and usedLanes with
 * spinnerCount limit the type-20 actors. setState stamps Level.state.tick on every mode change, so
 * the timers throughout count from the last call to it.
 */
package game;

final class Actor2 extends Actor {
	
	/**
	 * Size values handed out by getWidth and getHeight; RANGE_SELECTOR and RANGE_LINK are returned
	 * by getRange.
	 */
	private final static int SIZE_CURSOR = 16384;
	private final static int SIZE_MEDIUM = 14336;
	private final static int SIZE_SMALL = 12288;
	private final static int SIZE_LARGE = 24576;
	private final static int RANGE_SELECTOR = 16384;
	private final static int SIZE_PANEL = 24576;
	private final static int RANGE_LINK = 14336;
	
	/**
	 * Tick of the last setState. The type-13 constructor moves it earlier by a random amount, type
	 * 15 restamps it when it starts or stops, and collision handlers stamp it on a hit so render
	 * can offset the sprite by the ticks since.
	 */
	private int stateTick;
	
	/**
	 * Shared by the cursor (handleInput keeps it in 0..7, two rows of four) and the selector (kept
	 * in 0..4); both factories reset it to 3.
	 */
	static int selectedSlot = 3;
	
	// slot index for links; last processed tick for drops and panels
	private int slot = -1;
	
	/**
	 * Sign of the y velocity at spawn; passed to tryCatch and drawDrop.
	 */
	private boolean facingDown;
	
	/**
	 * For type 13-15 actors, set once a drop hits them, which changes their movement, depth and
	 * draw offset; for a panel, marks the hit state until resetPosition clears it.
	 */
	private boolean hit;
	
	/**
	 * Meaning depends on type: a type-11 actor skips its next update when set, a link in mode 3
	 * drains charge every other tick, a panel holds a collected spinner until a badge consumes it,
	 * and badges start with it set.
	 */
	private boolean active = false;
	
	/**
	 * Per-type data: badge bit tested against badgeMask, spinner lane (±1..±6), frame counter for
	 * a charging link, or the drop's y velocity stored by a panel.
	 */
	int flags;
	
	/**
	 * For links, a countdown drained in mode 3 and refilled by the selector up to 150.
	 */
	int charge;
	
	/**
	 * Set by the selector's handleInput while armed and cleared by render after drawing, so
	 * onCollision only charges on ticks where it is still set.
	 */
	private static boolean blink = false;
	
	/**
	 * Link heading toward its grid cell, computed in mode 1 while it is still zero.
	 */
	private int angle;
	
	/**
	 * Latched by the action key while the selector sits on a slot in state 2; any left or right
	 * input clears it.
	 */
	private static boolean armed = false;
	
	// two bits of state per slot
	static int slotStates;

	/**
	 * Badges act and have a size only while their bit (1, 2 or 4, set in createBadge) is present
	 * here.
	 */
	static byte badgeMask;
	
	/**
	 * Bit flags+7 marks a spinner lane as taken; lanes ±1..±6 use bits 1..6 and 8..13.
	 */
	static int usedLanes;
	
	/**
	 * Live type-20 count; createSpinner refuses at 5 and collideAsPanel decrements it.
	 */
	static int spinnerCount;
	
	/**
	 * Builds an actor of the given type with zero for the remaining super arguments; callers
	 * position it afterwards.
	 */
	private Actor2(Level level, int type) {
		super(level, type, 0, 0L);
	}
	
	/**
	 * Link constructor: type is fixed at 10 and the slot is claimed as state 1 before any
	 * placement test, so spawnLink must release it if placement fails.
	 */
	private Actor2(Level level, int state, boolean initial, long pos, int slot) {
		super(level, 10, 0, pos);
		this.active = initial;
		setSlotState(slot, 1);
		this.slot = slot;
	}
	
	/**
	 * Used by spawnProjectile and spawnDrop, which pass a velocity as the third argument. Type 13
	 * starts in mode 0 with its timer pushed back a random amount so several such actors do not
	 * switch modes on the same tick.
	 */
	private Actor2(Level level, int type, long pos, int flags) {
		super(level, type, 0, pos);
		if(type == 13) {
			setState(0);
			stateTick -= Level.state.random(10);
		}
		this.facingDown = Level.getY(velocity) > 0;
		this.flags = flags;
		this.hit = false;
	}
	
	/**
	 * Scans upward from a random start only, so slots below the start are not checked; for example
	 * a roll of 250 starts at 2 and tries 2, 3 and 4. Returns -1 when none of those is in state 0.
	 */
	private static final int findFreeSlot() {
		int start = Level.state.random(500) / 100;
		for(int i = start; i < 5; i++) {
			if(getSlotState(i) == 0) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Spawns at the right edge of the view, retrying with a new random y (and a new actor) until
	 * the position is not blocked, then returns 1.
	 */
	static int spawnProjectile(Level level, int type) {
		int x = Level.state.originX + Level.toFixed(Level.WIDTH);
		long pos;
		long vel;
		Actor2 actor;
		// Rerolls y while collidesAt returns true. The y offset is ((rnd % 100) * 90) >> 8; for
		// example, 50 gives 4500 >> 8 = 17, so y = 169.
		do {
			int rnd = RandomSource.next();
			int y = Level.state.originY + Level.toFixed(152 + (((rnd % 100) * 90) >> 8));
			int range = 0;
			
			// Type 13 is pushed a further 43 pixels right half the time and gets a leftward speed
			// of a tenth of 43 pixels per tick.
			if(type == 13) {
				if(Level.state.random(100) > 50) {
					range = Level.toFixed(43);
				}
			}
			pos = Level.toCoord(x+range, y);
			
			vel = Constants.driftVelocity;
			if(type == 13) {
				vel = Level.toCoord(Level.toFixed(-43) / 10, 0);
			}
			actor = new Actor2(level, type, vel, 0);
		} while(actor.collidesAt(pos));
		
		// Each factory here ends by passing the chosen start position to notifyCollision.
		actor.notifyCollision(pos);
		return 1;
	}
	
	/**
	 * Gives up without placing anything if the position is blocked.
	 */
	static void spawnDrop(Level level, long pos, long vel, int flags) {
		Actor2 actor = new Actor2(level, 11, vel, flags);
		if(actor.collidesAt(pos)) {
			return;
		}
		actor.facingDown = Level.getY(vel) > 0;
		actor.charge = Level.getX(RandomSource.next() & 3);
		actor.notifyCollision(pos);
	}
	
	static void spawnMarker(Level level, long pos) {
		Actor2 actor = new Actor2(level, 16);
		actor.notifyCollision(pos);
	}
	
	/**
	 * Returns null when no slot is free or the spot is blocked; in the latter case the slot
	 * claimed by the constructor is set back to 0. Charge is len scaled by 1.5, so len 40 gives
	 * 60.
	 */
	static Actor2 spawnLink(Level level, long pos, boolean initial, int len) {
		long vel = Constants.linkVelocity;
		int slot = findFreeSlot();
		if(slot == -1) {
			return null;
		}
		Actor2 actor = new Actor2(level, 10, initial, vel, slot);
		actor.charge = (len * 150) / 100;
		if(actor.collidesAt(pos)) {
			setSlotState(slot, 0);
			actor = null;
		} else {
			actor.notifyCollision(pos);
		}
		return actor;
	}
	
	/**
	 * Places the selector on the centre of slot 3, offset by slotOffset unless that slot is in
	 * state 2, matching the rule in handleInput.
	 */
	static Actor2 createSelector(Level level) {
		Actor2 actor = new Actor2(level, 9);
		selectedSlot = 3;
		long pos = getSlotCoord(selectedSlot);
		if(getSlotState(selectedSlot) != 2) {
			pos = Level.add(pos, Constants.slotOffset);
		}
		actor.notifyCollision(pos);
		return actor;
	}
	
	static Actor2 createCursor(Level level) {
		Actor2 actor = new Actor2(level, 12);
		selectedSlot = 3;
		actor.notifyCollision(getStartCoord(selectedSlot));
		return actor;
	}
	
	static Actor2 createPanel(Level level) {
		Actor2 actor = new Actor2(level, 17);
		actor.resetPosition();
		return actor;
	}
	
	/**
	 * Puts the panel 21 pixels right of boundaryHigh's x and 9 pixels above the midpoint of the
	 * two boundaries' y; with boundary y values 100 and 200 it starts at y 141. An actor already
	 * placed is moved with setStart, otherwise placed through notifyCollision, and it restarts in
	 * mode 0 moving left at panelSpeed.
	 */
	public final void resetPosition() {
		this.hit = false;
		int x = Level.getX(Level.state.boundaryHigh) + 21;
		int y = (Level.getY(Level.state.boundaryHigh) + Level.getY(Level.state.boundaryLow)) >> 1;
		if(placed) {
			setStart(Level.toCoord(Level.toFixed(x) + Level.state.originX, Level.toFixed(y-9) + Level.state.originY));
		} else {
			notifyCollision(Level.toCoord(Level.toFixed(x) + Level.state.originX, Level.toFixed(y-9) + Level.state.originY));
		}
		velocity = Level.toCoord(-Constants.panelSpeed, 0);
		setState(0);
	}
	
	/**
	 * Flag 2 maps to bit 4, flag 1 to bit 2 and anything else to bit 1. Flag 1 starts at y 160,
	 * others at 62, and flag 2 mirrors that to HEIGHT - 62; all start at the view's left edge.
	 */
	static Actor2 createBadge(Level level, int flags) {
		Actor2 actor = new Actor2(level, 18);
		actor.flags = flags == 2 ? 4 : flags == 1 ? 2 : 1;
		int startY = flags == 1 ? 160 : 62;
		if(flags == 2) {
			startY = Level.HEIGHT-startY;
		}
		actor.notifyCollision(Level.toCoord(Level.toFixed(0) + Level.state.originX, Level.toFixed(startY) + Level.state.originY));
		actor.active = true;
		return actor;
	}
	
	/**
	 * The first int argument sets the horizontal position and the second the vertical one; len
	 * becomes a purely vertical velocity.
	 */
	static Actor2 createBeam(Level level, int y, int x, int len) {
		Actor2 actor = new Actor2(level, 19);
		actor.velocity = Level.toCoord(0, Level.toFixed(len));
		actor.notifyCollision(Level.toCoord(Level.toFixed(y) + Level.state.originX, Level.toFixed(x) + Level.state.originY));
		return actor;
	}
	
	/**
	 * Picks a lane of ±1..±6 and rerolls until its usedLanes bit is free; with at most 5 spinners
	 * alive out of 12 lanes, a free lane exists as long as usedLanes and spinnerCount stay in
	 * step. Lane -3, for example, takes bit 4 and starts at y 160 - 51 = 109, x 246.
	 */
	static Actor2 createSpinner(Level level) {
		if(spinnerCount >= 5) {
			return null;
		}
		spinnerCount++;
		Actor2 actor = new Actor2(level, 20);
		actor.velocity = Level.toCoord(Level.toFixed(-1), 0);
		do {
			actor.flags = (Level.state.randomBits(8) % 6) + 1;
			if(Level.state.randomBits(1) == 0) {
				actor.flags = -actor.flags;
			}
		} while((usedLanes & (1 << actor.flags + 7)) != 0);
		usedLanes |= (1 << actor.flags + 7);
		
		actor.notifyCollision(Level.toCoord(Level.toFixed(246) + Level.state.originX, Level.toFixed(160 + (actor.flags * 17)) + Level.state.originY));
		
		return actor;
	}
	
	/**
	 * Types 11-15, 17 and 18 report false; every other type reports true.
	 */
	final boolean isBlocking() {
		switch(type)
		{
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
		case 18:
			return false;
		default:
			return true;
		}
	}
	
	/**
	 * A badge has zero width unless its bit is enabled and it is in mode 2; types without a case
	 * fall back to SIZE_MEDIUM.
	 */
	final int getWidth() {
		switch (type)
		{
		case 12:
		return SIZE_CURSOR;
		case 17:
		return SIZE_PANEL;
		case 15:
			return SIZE_LARGE;
		case 14:
			return SIZE_SMALL;
		case 13:
			return SIZE_MEDIUM;
		case 11:
			return Level.toFixed(45);
		case 18:
		if((flags & badgeMask) != 0 && mode == 2) {
			return Level.toFixed(63);
		}
		return 0;
		case 20:
		return Level.toFixed(12);
		}
		return SIZE_MEDIUM;
	}
	
	/**
	 * Type 15 uses a fixed height of 32 pixels while stopped; types without a case fall back to
	 * SIZE_LARGE, unlike the width default.
	 */
	final int getHeight() {
		switch (type) {
		case 12:
			return SIZE_CURSOR;
		case 17:
			return SIZE_PANEL;
		case 15:
			if (velocity == 0L) {
				return Level.toFixed(32);
			}
			return SIZE_LARGE;
		case 14:
			return SIZE_SMALL;
		case 13:
			return SIZE_MEDIUM;
		case 11:
			return Level.toFixed(25);
		case 18:
			if ((flags & badgeMask) != 0 && mode == 2) {
				return Level.toFixed(43);
			}
			return 0;
		case 20:
			return Level.toFixed(12);
		default:
			return SIZE_LARGE;
		}
	}
	
	public final void setActive(boolean value) {
		this.active = value;
	}
	
	/**
	 * Advances one tick. The label lets an inner break leave the whole dispatch; each path,
	 * including break dispatch, ends at applyOffset.
	 */
	public final void update() {
		dispatch: switch(type) {
		// Cursor: in mode 1 it is carried by a velocity taken from a drop; going off screen
		// returns it to slot 3's start in mode 2. Modes 0 and 2 fall through to input handling,
		// mode 1 skips it.
		case 12:
			switch (mode) {
			case 1: {
				long newPos = Level.add(position, velocity);
				if (!onScreen) {
					setState(2);
					selectedSlot = 3;
					setStart(getStartCoord(selectedSlot));
				} else {
					setStart(newPos);
				}
				break dispatch;
			}

			case 2:
				// Mode 2 lasts until more than 30 ticks have passed: entered at tick 100, it
				// returns to mode 0 at tick 131.
				if ((stateTick + 30) < Level.state.tick) {
					setState(0);
				}
				break;

			case 0:
				break;

			default:
				break dispatch;
			}
			handleInput();
			owner.moveCursor(position, selectedSlot < 4);
			break;

		case 9:
			// After moving, the selector runs a collision test at its own position each tick.
			handleInput();
			collidesAt(position);
			break;

		// Marker: in gameMode 2 it first claims a free slot and moves beside it, or removes itself
		// if none is free. Each later stage restarts the timer, so with markerDuration 100 it
		// spends 20, 80 and 100 ticks in modes 1, 2 and 3, about 200 in all.
		case 16:
			switch (mode) {
			case 0:
				if (Level.state.gameMode == 2) {
					int freeSlot = findFreeSlot();
					if (freeSlot == -1) {
						removeFromLevel();
					} else {
						setSlotState(freeSlot, 1);
						slot = freeSlot;
						setStart(Level.add(getSlotCoord(freeSlot), Constants.slotOffset));
						setState(1);
					}
				} else {
					setState(1);
				}
				break;

			case 1:
				if ((Level.state.tick - stateTick) > (Constants.markerDuration / 5)) {
					setState(2);
				}
				break;

			case 2:
				if ((Level.state.tick - stateTick) > (4 * Constants.markerDuration) / 5) {
					setState(3);
				}
				break;

			case 3:
				if ((Level.state.tick - stateTick) > Constants.markerDuration) {
					removeFromLevel();
				}
				break;
			}
			break;

		// Link: mode 0 flies in until past the grid's left edge, mode 1 homes on its slot's cell,
		// mode 2 docks, mode 3 drains, mode 4 rises after a full charge, modes 5 and 6 are
		// advanced by render, and mode 7 falls away.
		case 10:
			switch (mode) {
			case 0:
				long next = Level.add(position, velocity);
				if (!collidesAt(next)) {
					setStart(next);
				}
				if (Level.getX(next) > Level.state.gridLeft + Level.state.originX) {
					setState(1);
				}
				break;

			case 1:
				if (angle == 0) {
					angle = Level.state.angleOf(Level.subtract(getGridCoord(slot), position));
				}
				int stepX = Level.state.polarX(angle, Constants.linkSpeed);
				int stepY = Level.state.polarY(angle, Constants.linkSpeed);
				long step = Level.toCoord(stepX, stepY);
				long target = Level.add(position, step);
				// Docking needs the step's target to lie in this link's own slot and within 7
				// pixels of that cell's centre; the position is then snapped onto the centre.
				int index = toSlotIndex(target);
				long gridPos = getGridCoord(index);
				if (Level.isNear(Level.getX(target), Level.getY(target), Level.getX(gridPos), Level.getY(gridPos), Level.toFixed(7)) && index == slot) {
					target = getGridCoord(index);
					setState(2);
				}
				if (onScreen) {
					setStart(target);
				} else {
					releaseSlot(this);
				}
				break;

			case 2:
				// After more than 10 ticks docked the slot becomes state 2, which lets the
				// selector arm and charge it.
				if ((Level.state.tick - stateTick) > 10) {
					setSlotState(slot, 2);
					setState(3);
				}
				break;

			case 3:
				// While active, even ticks are skipped, halving the drain. Charge 60 otherwise
				// goes negative after 31 ticks, costing expire points and freeing the slot back to
				// state 1.
				if(active && (Level.state.tick & 1) == 0) {
					break;
				}
				charge -= 2;
				if (charge < 0) {
					long scorePos = Level.subtract(position, Level.toCoord(0, Level.toFixed(72)));
					Level.state.addScore(scorePos, -Level.state.getExpirePoints());
					setState(5);
					setSlotState(slot, 1);
				}
				break;

			case 4:
				long moved = Level.toCoord(Level.toFixed(1), Level.toFixed(-2));
				moved = Level.add(position, moved);
				setStart(moved);
				if ((Level.state.tick - stateTick) > 10) {
					setState(7);
				}
				break;

			// Render moves mode 5 to 6 and releases the slot when the burst finishes.
			case 5:
			case 6:
				break;

			case 7:
				long fallen = Level.add(position, Constants.fallVelocity);
				setStart(fallen);
				if (onScreen) {
					break;
				}
				releaseSlot(this);
				break;
			}
			break;

		// Panel: mode 0 waits for input, mode 1 moves under input, and mode 2 (set by a drop hit)
		// resets it after more than 15 ticks.
		case 17:
			switch (mode) {
			case 0:
				handleInput();
				break;

			case 1:
				// slot holds the last tick processed, so the panel moves at most once per tick.
				if (slot != Level.state.tick) {
					slot = Level.state.tick;
					handleInput();
					long target = Level.add(position, velocity);
					int screenX = Level.fromFixed(Level.getX(target) - Level.state.originX);
					int screenY = Level.fromFixed(Level.getY(target) - Level.state.originY);
					// The move is taken only if the target's screen position stays within 21
					// pixels right of boundaryLow's x up to WIDTH, and 0 up to HEIGHT.
					if (screenX >= Level.getX(Level.state.boundaryLow) + 21 && screenY >= 0 && screenX <= Level.WIDTH && screenY <= Level.HEIGHT
							&& placed) {
						collidesAt(target);
						setStart(target);
					}
				}
				break;

			case 2:
				if ((Level.state.tick - stateTick) > 15) {
					resetPosition();
					active = false;
					setState(0);
				}
				break;
			}
			break;

		case 11:
			// An active flag set by a collision costs the drop one update, and the tick guard
			// stops a second update in the same tick.
			if (active || slot == Level.state.tick) {
				active = false;
				break;
			}
			slot = Level.state.tick;

			long dropPos = Level.add(position, velocity);
			if (!onScreen) {
				// In gameMode 0 the owner decides what happens to a drop leaving the screen;
				// otherwise it is removed.
				if (Level.state.gameMode == 0) {
					owner.onDropLanded(this);
					break;
				}
				removeFromLevel();
				break;
			}

			// A drop that is not yet hit holds still when blocked; a hit drop moves regardless.
			if (!hit && (collidesAt(dropPos))) {
				break;
			}
			setStart(dropPos);
			break;

		case 18:
			// A badge whose bit is not in badgeMask does nothing.
			if ((flags & badgeMask) == 0) {
				break;
			}

			switch (mode) {
			case 0:
				// Slides in by a sixteenth of boundaryLow's x per tick, reaching about that x
				// after 16 ticks; y is the inherited field and is left unchanged.
				int slideIn = (Level.toFixed(Level.getX(Level.state.boundaryLow)) / 16) * (Level.state.tick - stateTick)
						+ Level.state.originX;
				setStart(Level.toCoord(slideIn, y));
				if ((Level.state.tick - stateTick) > 16) {
					setState((flags & badgeMask) != 0 ? 1 : 5);
				}
				break;
			case 1:
				// Mode 1 and mode 3 each last 4 ticks; mode 2 waits until collideAsBadge sets mode
				// 3.
				if ((Level.state.tick - stateTick) >= 4) {
					setState(2);
				}
				break;

			case 3:
				if ((Level.state.tick - stateTick) >= 4) {
					setState(4);
				}
				break;

			case 4:
				// Slides back out at the same rate, passing the left edge after about 16 ticks and
				// restarting mode 0 after 26.
				int slideOut = Level.toFixed(Level.getX(Level.state.boundaryLow))
						- ((Level.toFixed(Level.getX(Level.state.boundaryLow)) / 16) * (Level.state.tick - stateTick));
				slideOut += Level.state.originX;
				setStart(Level.toCoord(slideOut, y));
				if ((Level.state.tick - stateTick) > 25) {
					setState(0);
				}
				break;

			case 2:
				break;

			case 5:
				if ((flags & badgeMask) != 0) {
					setState(1);
				}
				break;
			}
			break;

		case 20:
			// Moves left one pixel per tick until its screen x drops below 231 plus a small random
			// margin, then stops.
			long spinPos = Level.add(position, velocity);
			setStart(spinPos);
			if (Level.fromFixed(Level.getX(spinPos) - Level.state.originX) < (231 + (Level.state.randomBits(6) % 5))) {
				velocity = 0L;
			}
			break;

		// Beam: mode 0 falls until more than 274 pixels below the view top, mode 1 emits Spinner
		// bursts while drifting, mode 2 pauses, and mode 3 flies off until removed.
		case 19:
			long beamPos;
			switch (mode) {
			case 0:
				beamPos = Level.add(position, velocity);
				if (Level.getY(beamPos) > (Level.toFixed(274) + Level.state.originY)) {
					if (Level.state.randomBits(1) == 0) {
						Spinner.spawn(position, -90 - Level.state.randomBits(5));
					} else {
						Spinner.spawn(position, -270 + Level.state.randomBits(5));
					}
					// The new velocity is derived from the old vertical speed alone: a sixth of it
					// sideways and a fifth of it vertically.
					velocity = Level.toCoord(Level.getY(velocity) / 6, Level.getY(velocity) / 5);
					setState(1);
				}
				setStart(beamPos);
				break;

			case 1:
				// Fires at 1, 11 and 21 ticks after entering mode 1, so three bursts of four are
				// spawned before mode 2 begins at tick 21.
				if ((Level.state.tick - stateTick - 1) % 10 == 0) {
					Spinner.spawn(position, -90 - Level.state.randomBits(5));
					Spinner.spawn(position, -270 + Level.state.randomBits(5));

					Spinner.spawn(position, -90 - Level.state.randomBits(6));
					Spinner.spawn(position, -270 + Level.state.randomBits(6));

				}
				if ((Level.state.tick - stateTick) > 20) {
					setState(2);
				}
				beamPos = Level.add(position, velocity);
				setStart(beamPos);
				break;

			case 2:
				if ((Level.state.tick - stateTick) > 20) {
					int beamAngle = Level.state.random(50) + 20;
					// polarY feeds the x component and polarX the y component, at a speed of 2
					// pixels per tick.
					velocity = Level.toCoord(Level.state.polarY(beamAngle, Level.toFixed(2)), Level.state.polarX(beamAngle, Level.toFixed(2)));
					setState(3);
				}
				break;

			case 3:
				beamPos = Level.add(position, velocity);
				setStart(beamPos);
				if (Level.fromFixed(Level.getY(beamPos) - Level.state.originY) > 364
						|| Level.fromFixed(Level.getX(beamPos) - Level.state.originX) - 13 > Level.WIDTH) {
					removeFromLevel();
				}
				break;
			}
			break;

		// Type 13, until hit, alternates a resting mode 1 (15 ticks) with a moving mode 0 (20
		// ticks). When a rest ends it may stay in mode 1 and reverse instead, with a chance of 20
		// (moving left) or 80 (moving right) out of randomBits(7).
		case 13: {
			if (!hit) {
				if (stateTick + (mode == 1 ? 15 : 20) < Level.state.tick) {
					int roll = Level.state.randomBits(7);
					int chance = Level.getX(velocity) < 0 ? 20 : 80;
					if (mode == 1 && roll < chance && Level.fromFixed(x - Level.state.originX) >= Level.getX(Level.state.boundaryLow)) {
						setState(1);
						velocity = Level.state.rotateBy(velocity, 180);
						// Past boundaryHigh, a reversal that would head right is undone so it
						// keeps heading left.
						if (Level.fromFixed(x - Level.state.originX) > Level.getX(Level.state.boundaryHigh)
								&& Level.getX(velocity) > 0) {
							velocity = Level.state.rotateBy(velocity, 180);
						}
						break;
					}
					setState(mode ^ 1);
				}
				if (mode == 1) {
					break;
				}
			}
			long step = !hit && (Level.state.tick - stateTick) >= 20 ? 0L : velocity;
			long nextPos = Level.add(position, step);
			// Awards cross points once, on the tick the screen x moves from right of boundaryLow's
			// x to on or left of it.
			if (Level.fromFixed(x) - Level.state.scrollOffset > Level.getX(Level.state.boundaryLow)
					&& Level.fromFixed(Level.getX(nextPos)) - Level.state.scrollOffset <= Level.getX(Level.state.boundaryLow)) {
				long scorePos = Level.subtract(position, Level.toCoord(0, Level.toFixed(20)));
				Level.state.addScore(scorePos, Level.state.getCrossPoints());
			}
			if (!onScreen && hit) {
				owner.onProjectileLost(this);
				break;
			}
			// Also counts as lost once its screen x falls below zero, whether or not it was hit.
			if (Level.fromFixed(x - Level.state.originX) < 0) {
				owner.onProjectileLost(this);
				break;
			}
			if (!collidesAt(nextPos)) {
				setStart(nextPos);
			}
			break;
		}

		case 14: {
			if (!hit) {
				// Unhit, each update has a 10 out of 100 chance to toggle between standing and
				// drifting; movement uses twice the velocity.
				int roll = Level.state.random(100);
				if (velocity == 0L && roll < 10) {
					velocity = Constants.driftVelocity;
				} else if (velocity != 0 && roll < 10) {
					velocity = 0L;
				}
			}
			long nextPos = Level.add(position, Level.scale(velocity, 2));
			if (Level.fromFixed(Level.getX(position)) - Level.state.scrollOffset > Level.getX(Level.state.boundaryLow)
					&& Level.fromFixed(Level.getX(nextPos)) - Level.state.scrollOffset <= Level.getX(Level.state.boundaryLow)) {
				long scorePos = Level.subtract(position, Level.toCoord(0, Level.toFixed(23)));
				Level.state.addScore(scorePos, Level.state.getCrossPoints());
			}
			if (!onScreen) {
				owner.onProjectileLost(this);
				break;
			}
			if (!collidesAt(nextPos)) {
				setStart(nextPos);
			}
			break;
		}

		case 15: {
			long nextPos = Level.add(position, velocity);
			// Toggling waits until more than 10 ticks after the last change, starting at 12 and
			// stopping at 3 out of 100; nextPos is taken before the toggle, so a change moves the
			// actor from the next tick.
			if (!hit && (Level.state.tick - stateTick) > 10) {
				int roll = Level.state.random(100);
				if (velocity == 0L && roll < 12) {
					velocity = Constants.driftVelocity;
					stateTick = Level.state.tick;
				} else if (velocity != 0 && roll < 3) {
					velocity = 0;
					stateTick = Level.state.tick;
				}
			}
			if (Level.fromFixed(x) - Level.state.scrollOffset > Level.getX(Level.state.boundaryLow)
					&& Level.fromFixed(Level.getX(nextPos)) - Level.state.scrollOffset <= Level.getX(Level.state.boundaryLow)) {
				long scorePos = Level.subtract(position, Level.toCoord(0, Level.toFixed(40)));
				Level.state.addScore(scorePos, Level.state.getCrossPoints());
			}
			if (!onScreen) {
				owner.onProjectileLost(this);
				break;
			}
			if (!collidesAt(nextPos)) {
				setStart(nextPos);
			}
			break;
		}
		}
		applyOffset(offsetX, offsetY);
	}
	
	/**
	 * Depth follows y; the selector sits 2 above its y, and a hit drop gets +1000, as do hit types
	 * 13-15 once below boundaryLow's y.
	 */
	public final int getDepth() {
		switch(type) {
		case 9: {
			return y+2;
		}
		case 10:
		default: {
			return y;
		}
		case 11: {
			return hit ? 1000+y : y;
		}
		case 13: {
			return y + (hit ? 10 + (y > Level.getY(Level.state.boundaryLow) ? 1000 : 0) : 0);
		}
		case 14: {
			return y + (hit ? 11 + (y > Level.getY(Level.state.boundaryLow) ? 1000 : 0) : 0);
		}
		case 15: {
			return y + (hit ? 20 + (y > Level.getY(Level.state.boundaryLow) ? 1000 : 0) : 0);
		}
		}
	}
	
	public final void renderEffect() {
		switch(type) {
		case 11: {
			// A hit projectile moving with positive y is drawn offset by a packed amount growing
			// with ticks since the hit; render applies the opposite offset when y velocity is
			// negative.
			long pos = hit && Level.getY(velocity) > 0 ? Level.add(position, (long) ((Level.state.tick - stateTick)*4096)) : position;
			Renderer.instance.drawDropOverlay(pos);
			break;
		}
		case 13: {
			long pos = hit && Level.getY(velocity) > 0 ? Level.add(position, (long) ((Level.state.tick - stateTick)*4096)) : position;
			Renderer.instance.drawMediumOverlay(pos, stateTick, hit || mode == 0, !hit);
			break;
		}
		case 14: {
			long pos = hit && Level.getY(velocity) > 0 ? Level.add(position, (long) ((Level.state.tick - stateTick)*4096)) : position;
			Renderer.instance.drawSmallOverlay(pos);
			break;
		}
		case 15: {
			long pos = hit && Level.getY(velocity) > 0 ? Level.add(position, (long) ((Level.state.tick - stateTick)*4096)) : position;
			Renderer.instance.drawLargeOverlay(pos);
			break;
		}
		case 19: {
			Renderer.instance.drawBeamOverlay(Level.fromFixed(Level.getX(position)), Level.fromFixed(Level.getY(position)));
			break;
		}
		}
	}
	
	public final void render() {
		switch(type) {
		case 9: {
			// Clearing blink here limits one blink to a single frame.
			Renderer.instance.drawSelector(position, blink, getSlotState(selectedSlot) == 2);
			blink = false;
			break;
		}
		case 10: {
			int screenX = Level.fromFixed(Level.getX(position));
			int screenY = Level.fromFixed(Level.getY(position));
			switch(mode) {
			case 0:
			case 1:
				Renderer.instance.drawLink(screenX, screenY, velocity);
				break;
			case 2:
				Renderer.instance.drawSocket(screenX, screenY, false);
				Renderer.instance.drawLinkDocked(screenX, screenY);
				break;
			case 3:
				Renderer.instance.drawSocket(screenX, screenY, true);
				// The charge handler zeroes flags and each frame here increments it, so the glow
				// argument is true for the first three frames after a charge.
				Renderer.instance.drawGlow(screenX, screenY, flags < 3);
				Renderer.instance.drawCharge(this, screenX, screenY);
				flags++;
				break;
			case 4:
				Renderer.instance.drawSocket(screenX, screenY, false);
				Renderer.instance.drawRelease(screenX, screenY, stateTick);
				break;
			case 5: {
				int elapsed = Level.state.tick - stateTick;
				boolean done = Renderer.instance.drawBurst(screenX, screenY, elapsed, true);
				Renderer.instance.drawGlow(screenX, screenY, false);
				if(done) {
					setState(6);
				}
				break;
			}
			case 6: {
				int elapsed = Level.state.tick - stateTick;
				boolean done = Renderer.instance.drawBurst(screenX, screenY, elapsed, false);
				Renderer.instance.drawTrail(screenX, screenY, stateTick);
				Renderer.instance.drawGlow(screenX, screenY + elapsed / 3, false);
				Renderer.instance.endTrail();
				if(done) {
					// Ends the link from inside render once the second burst reports done.
					releaseSlot(this);
				}
				break;
			}
			case 7:
				Renderer.instance.drawFalling(screenX, screenY);
				break;
			}
			break;
		}
		case 11: {
			long pos = hit && Level.getY(velocity) < 0 ? Level.subtract(position, (long) ((Level.state.tick - stateTick)*4096)) : position;
			Renderer.instance.drawDrop(pos, facingDown, charge);
			break;
		}
		case 12: {
			Renderer.instance.drawCursor(position, selectedSlot < 4, mode);
			break;
		}
		case 13: {
			long pos = hit && Level.getY(velocity) < 0 ? Level.subtract(position, (long) ((Level.state.tick - stateTick)*4096)) : position;
			Renderer.instance.drawMediumProjectile(pos, stateTick, hit || mode == 0, !hit, Level.getX(velocity) > 0);
			break;
		}
		case 14: {
			long pos = hit && Level.getY(velocity) < 0 ? Level.subtract(position, (long) ((Level.state.tick - stateTick)*4096)) : position;
			Renderer.instance.drawSmallProjectile(pos, stateTick);
			break;
		}
		case 15: {
			long pos = hit && Level.getY(velocity) < 0 ? Level.subtract(position, (long) ((Level.state.tick - stateTick)*4096)) : position;
			Renderer.instance.drawLargeProjectile(pos, velocity == 0L || hit);
			break;
		}
		case 16: {
			// Drawn steadily in mode 2, otherwise only on odd blinkCounter values.
			if(mode == 2 || (Level.state.blinkCounter & 1) != 0) {
				int markerX = Level.fromFixed(x);
				int markerY = Level.fromFixed(y);
				Renderer.instance.drawMarker(markerX, markerY);
			}
			break;
		}
		case 17: {
			// Visible except in mode 2 and in the first 15 ticks of mode 0, where it flashes on
			// alternate pairs of ticks. The frame follows direction: 4 for positive y, 1 for
			// negative y, 2 for right, 8 for left or standing.
			if(mode != 2 && (mode != 0 || ((Level.state.tick - stateTick) >= 15)) || (Level.state.tick/2) %2 != 0) {
				int frame = 8;
				if(Level.getX(velocity) == 0) {
					if(Level.getY(velocity) > 0) {
						frame = 4;
					} else if(Level.getY(velocity) < 0) {
						frame = 1;
					}
				} else {
					if(Level.getX(velocity) < 0) {
						frame = 8;
					} else {
						frame = 2;
					}
				}		
				Renderer.instance.drawPanel(x, y, frame, active);
			}
			break;
		}
		case 18: {
			// Frame argument: 3 minus elapsed ticks in mode 1, 0 in mode 2, elapsed ticks in mode
			// 3, -1 otherwise.
			Renderer.instance.drawBadge(x, y, mode == 1 ? 3-(Level.state.tick - stateTick) : mode == 2 ? 0 : mode == 3 ?
					Level.state.tick - stateTick : -1);
			break;
		}
		case 19: {
			if(mode == 3) {
				Renderer.instance.drawBeamMoving(Level.fromFixed(x), Level.fromFixed(y), velocity, false);
				break;
			}
			int offset = 0;
			// Bobs with shrinking amplitude: after 5 ticks the angle is 90 and the amplitude (20 -
			// 5) >> 1 = 7.
			if(mode == 1) {
				offset = Level.state.tick - stateTick;
				offset *= 18;
				offset = Level.getX(Level.state.polarY(offset, (20-(Level.state.tick - stateTick)) >> 1));
				offset = -offset;
			}
			Renderer.instance.drawBeam(Level.fromFixed(x), Level.fromFixed(y) + offset);
			break;
		}
		case 20: {
			Renderer.instance.drawSpinner(Level.fromFixed(x), Level.fromFixed(y), velocity != 0);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * A link takes part in collisions only while docked or charging (modes 2 and 3); the beam
	 * never does.
	 */
	public final boolean isCollidable() {
		switch (type) {
		case 10:
			if (mode == 2 || mode == 3) {
				return true;
			}
			return false;

		case 19:
			return false;
		}
		return true;
	}

	public final int getRange() {
		switch (type) {
		default:
			break;
		case 9:
			return RANGE_SELECTOR;

		case 10:
		case 16:
			return RANGE_LINK;
		}
		return 0;
	}

	/**
	 * Only contacts with another Actor2 are handled; anything else returns false.
	 */
	public final boolean onCollision(Actor c) {
		if (c instanceof Actor2) {
			Actor2 c2 = (Actor2) c;
			switch (type) {
			default:
				break;

			case 12:
				return collideAsCursor(c2);

			case 13:
			case 14:
			case 15:
				// When two type-15 actors touch, the one with the smaller x is set drifting and
				// its timer restarted; on equal x it is this one.
				if (c2.type == 15 && type == 15) {
					if (x > c2.x) {
						c2.velocity = Constants.driftVelocity;
						c2.stateTick = Level.state.tick;
					} else {
						velocity = Constants.driftVelocity;
						stateTick = Level.state.tick;
					}
					return true;
				}
				return false;

			case 11:
				int otherType = c2.type;
				if (otherType == 13 || otherType == 14 || otherType == 15) {
					// The first contact from a drop costs deflect points, marks the projectile hit
					// and gives it the drop's x velocity with doubled y. Later contacts report
					// true only while the projectile's y velocity is negative.
					if (!c2.hit) {
						Level.state.addScore(position, -Level.state.getDeflectPoints());
						active = true;
						c2.hit = true;
						c2.stateTick = Level.state.tick;
						c2.velocity = Level.toCoord(Level.getX(velocity), Level.getY(velocity)<<1);
						return true;
					}
					if (Level.getY(c2.velocity) >= 0) {
						return false;
					}
					return true;
				} else {
					if (otherType == 12) {
						if (!c2.hit) {
							active = true;
							// A drop touching the cursor is handled by the cursor's own helper.
							c2.collideAsCursor(this);
							return true;
						}
						if (Level.getY(c2.velocity) >= 0) {
							return false;
						}
						return true;
					} else if (otherType == 11 && !c2.hit) {
						active = true;
						velocity = c2.velocity;
						return true;
					}
					if (c2.type == 17) {
						return c2.collideAsPanel(this);
					}
					if (c2.type == 11 && !c2.hit) {
						active = true;
						velocity = c2.velocity;
						return true;
					}
				}
				break;

			case 17:
				return collideAsPanel(c2);

			case 18:
				return collideAsBadge(c2);

			case 10:
				return false;

			case 9:
				// The selector collects a marker and frees its slot.
				if (c2.type == 16) {
					setSlotState(c2.slot, 0);
					c2.removeFromLevel();
					owner.onMarkerTaken();
				} else if (c2.type == 10 && c2.slot == selectedSlot) {
					// Charging needs blink on this tick and the link in mode 3. Each hit adds 18,
					// capped at 150; from 140 it reaches 150, which sends the link into mode 4 and
					// awards charge points.
					if (blink && c2.mode == 3) {
						c2.charge += 18;
						c2.flags = 0;
						c2.charge = Level.min(150, c2.charge);
						if (c2.charge == 150) {
							setSlotState(c2.slot, 1);
							c2.setState(4);
							c2.velocity = Constants.linkVelocity;
							long scorePos = Level.subtract(c2.position, Level.toCoord(0,
									Level.toFixed(72)));
							Level.state.addScore(scorePos, Level.state.getChargePoints());
						}
						if ((Level.state.tick & 1) == 0) {
							long sparklePos = Level.toCoord(c2.x, c2.y - Level.toFixed(9));
							Level.state.spawnSparkle(sparklePos);
						}
					}
					// Any link in the selected slot is recorded, charged or not.
					Level.state.selectedLink = c2;
					return true;
				}
				return false;
			}
		}
		return false;
	}

	private final void handleInput() {
		switch (type) {
		default:
			break;
		// Bit 2 moves one column right within the row of four and bit 8 one left, taking priority
		// in that order; bit 1 moves to the upper row and bit 4 to the lower. Keys are cleared
		// only when some key was seen.
		case 12:
		{
			int keys = Level.state.getHeldKeys(false);

			if ((keys |= Level.state.getPressedKeys()) != 0) {
				int originalSlot = selectedSlot;
				if ((keys & 2) != 0) {
					if (selectedSlot % 4 != 3) {
						selectedSlot++;
					}
				} else if ((keys & 8) != 0 && selectedSlot % 4 != 0) {
					selectedSlot--;
				}
				if ((keys & 1) != 0) {
					if (selectedSlot > 3) {
						selectedSlot -= 4;
					}
				} else if ((keys & 4) != 0 && selectedSlot < 4) {
					selectedSlot += 4;
				}
				if (originalSlot != selectedSlot) {
					int savedTick = stateTick;
					int savedMode = mode;
					// If the new start is blocked the move is undone, and stateTick and mode are
					// restored to the values saved before the test, discarding any change made
					// during it.
					if (collidesAt(getStartCoord(selectedSlot))) {
						velocity = 0L;
						stateTick = savedTick;
						mode = savedMode;
						selectedSlot = originalSlot;
					} else {
						setStart(getStartCoord(selectedSlot));
					}
				}
				Level.state.resetKeys();
				Level.state.resetPresses();
			}
			break;
		}
		case 9:
		{
			int keys = Level.state.getHeldKeys(false) | Level.state.getPressedKeys();

			// At either end the method returns before repositioning the selector or clearing keys
			// and presses.
			if((keys & 2) != 0) {
				armed = false;
				if(selectedSlot == 4) {
					return;
				}
				selectedSlot++;
			} else if((keys & 8) != 0) {
				armed = false;
				if(selectedSlot == 0) {
					return;
				}
				selectedSlot--;
			}
			long pos = getSlotCoord(selectedSlot);
			if(getSlotState(selectedSlot) != 2) {
				pos = Level.add(pos, Constants.slotOffset);
			} else {
				if(Level.isActionPressed()) {
					armed = true;
				}
				// While armed on a full slot, blink is set on two ticks out of every four.
				if(armed && ((Level.state.tick / 2) & 1) == 0) {
					blink = true;
				}
			}
			setStart(pos);
			Level.state.resetPresses();
			Level.state.resetKeys();
			break;
		}
		case 17:
		{
			int keys = Level.state.getHeldKeys(false);

			if ((keys = keys | Level.state.getPressedKeys()) != 0) {
				// In mode 0, input is ignored until more than 15 ticks have passed; the first
				// accepted key starts mode 1.
				if (mode != 0 || (Level.state.tick - stateTick) > 15 && keys != 0) {
					if (mode == 0) {
						setState(1);
					}
					if (Level.dirX(keys) != 0) {
						// With any horizontal input, keys are cut to bits 2 and 8, so a horizontal
						// input takes over the other bits.
						keys &= 0xa;
					}
					velocity = Level.toCoord(Level.dirX(keys) * Constants.panelSpeed, Level.dirY(keys) * Constants.panelSpeed);
				}
				Level.state.resetKeys();
				Level.state.resetPresses();
			}
			break;
		}
		}
	}

	private final boolean collideAsCursor(Actor2 c) {
		if (c.type == 11) {
			boolean caught;
			// A successful catch marks the drop hit, awards catch points and sends it back at four
			// times its speed, turned 180 degrees plus random(60) - 30. A failed catch outside
			// mode 2 lets the drop push the cursor in mode 1.
			if (caught = Level.state.tryCatch(c.position, c.facingDown)) {
				c.hit = true;
				c.stateTick = Level.state.tick;
				long scaled = Level.scale(c.velocity, 4);
				Level.state.addScore(position, Level.state.getCatchPoints());
				c.velocity = Level.state.rotateBy(scaled, 180 + Level.state.random(60) - 30);
			} else if (mode != 2) {
				velocity = c.velocity;
				setState(1);
			}
			return true;
		} else if (c.type == 16) {
			owner.onMarkerTaken();
			c.removeFromLevel();
		}
		return false;
	}

	private final boolean collideAsPanel(Actor2 c) {
		// The first drop marks the panel hit, stores the drop's y velocity in flags, starts mode 2
		// and deducts a score chosen by active; further drops while hit only get their active flag
		// set.
		if (c.type == 11) {
			if (hit) {
				c.active = true;
			} else {
				hit = true;
				flags = Level.getY(c.velocity);
				setState(2);
				Level.state.addScore(position, -Level.state.readByte(14, 2, active ? 2 : 3));
			}
			return true;
		}
		if (c.type == 18) {
			return c.collideAsBadge(this);
		} else if (c.type == 16) {
			owner.onMarkerTaken();
			c.removeFromLevel();
		} else if (c.type == 20 && !active) {
			active = true;
			spinnerCount--;
			usedLanes ^= 1 << 7 + c.flags;
			Level.state.addScore(position, Level.state.readByte(14, 2, 0));
			c.removeFromLevel();
		}
		return false;
	}

	private final boolean collideAsBadge(Actor2 c) {
		// Consumes the panel's held spinner for a score plus twice bonusLevel and sends the badge
		// into mode 3.
		if (c.type == 17 && c.active) {
			c.active = false;
			Level.state.addScore(c.position, Level.state.readByte(14, 2, 1) + (Level.state.bonusLevel << 1));
			setState(3);
			return true;
		}
		return false;
	}

	public final boolean isActive() {
		return active;
	}

	static final long getCurrentCoord() {
		return getStartCoord(selectedSlot);
	}

	/**
	 * Centre of a cell in a grid five columns wide; slot 7 is column 2, row 1, so x = 2 *
	 * cellWidth + gridLeft + cellWidth / 2 before the origin is added.
	 */
	public static final long getSlotCoord(int slot) {
		int x = ((slot % 5) * Level.state.cellWidth) + Level.state.gridLeft + (Level.state.cellWidth / 2);
		int y = ((slot / 5) * Level.state.cellHeight) + Level.state.gridTop + (Level.state.cellHeight / 2);
		long pos = Level.toCoord(x, y);
		pos = Level.add(pos, Level.toCoord(Level.state.originX, Level.state.originY));
		return pos;
	}

	/**
	 * Centre of the slot's cell, worked like getSlotCoord but summed as ints before packing.
	 */
	private final static long getGridCoord(int slot) {
		int x = (slot % 5) * Level.state.cellWidth;
		int y = (slot / 5) * Level.state.cellHeight;

		x += Level.state.cellWidth/ 2 + Level.state.originX;
		y += Level.state.cellHeight/ 2 + Level.state.originY;

		return Level.toCoord(x+Level.state.gridLeft, y+
				Level.state.gridTop);
	}

	/**
	 * Columns repeat every four slots, 43 pixels apart, from 21 pixels right of boundaryLow's x;
	 * slots 0-3 sit at y 107 and the rest at 197. Slot 6 is column 2, 86 pixels further right.
	 */
	static final long getStartCoord(int slot) {
		int x = Level.getX(Level.state.boundaryLow) + 21 + ((slot & 3) * 43);
		int y = slot < 4 ? 42 + 65 : 104 + 93;
		long pos = Level.toCoord(Level.toFixed(x) + Level.state.originX, Level.toFixed(y) + Level.state.originY);
		return pos;
	}

	/**
	 * Inverse of getGridCoord; integer division truncates toward zero, so a point up to one cell
	 * left of or above the grid still maps to column or row 0.
	 */
	private static final int toSlotIndex(long pos) {
		int x = (Level.getX(pos) - Level.state.gridLeft - Level.state.originX) / Level.state.cellWidth;
		int y = (Level.getY(pos) - Level.state.gridTop - Level.state.originY) / Level.state.cellHeight;

		return (y * 5) + x;
	}

	public final void onRemoved() {
		// A marker that runs out frees the slot it took.
		if(type == 16 && slot >= 0) {
			setSlotState(slot, 0);
		}
	}

	/**
	 * Removes the actor passed in but clears this actor's slot; every call here passes this.
	 */
	private final void releaseSlot(Actor2 c) {
		c.removeFromLevel();
		setSlotState(slot, 0);
		Level.state.linkCount--;
	}

	/**
	 * Every mode change restarts the timer, even when the mode is unchanged.
	 */
	final void setState(int newMode) {
		stateTick = Level.state.tick;
		mode = newMode;
	}

	/**
	 * State 0 is free for findFreeSlot, 1 claimed, and 2 set after docking. Slot 2, for example,
	 * reads bits 4 and 5.
	 */
	public static final int getSlotState(int slot) {
		return (slotStates >> (slot << 1)) & 0x3;
	}

	private static final void setSlotState(int slot, int slotState) {
		// The two bits for the slot are cleared before the new value is ORed in. slotState must be
		// 0..3 or it spills into the next slot. Example: slot 3 with state 2 clears 0xC0 and sets
		// 0x80.
		slotStates = (slotStates & (~(0x3 << (slot << 1)))) | (slotState << (slot << 1));
	}

}
