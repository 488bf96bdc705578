package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One sprite of a round. Kinds: 0 a figure in a grave (a zombie, or a figure that must not be
 * hit), 2 the weapon, 3 the flying pickup, 4 the round's announcer. The state is the animation
 * of the sprite that is shown.
 */
public class Actor {

	// figure states, the animations of zombie.bsprite and npc.bsprite
	static final int RISE = 0;
	static final int UP = 1;
	static final int SINK = 2;
	static final int STRUCK = 3;

	// progress and arcade points a zombie hit brings, before the combo bonus
	static final int HIT_PROGRESS = 100;
	static final int HIT_POINTS = 10;

	// ticks a figure stays up, by stage group
	static final int[] upTime = {40, 34, 28, 24, 20};

	int kind;
	BSprite sprite;
	int state;
	int x;
	int y;
	int active;
	// figures: 1 once struck; the weapon: 0 until the swing is decided, 1 a miss, -1 a hit
	int hitState;
	// figures: ticks spent up
	int hitTimer;
	// figures: the grave
	int slot;
	int animFrame;
	int frameTicks;
	boolean finished;

	Actor(int kind) {
		this.kind = kind;
	}

	// restarts the animation of state s
	void setState(int s) {
		state = s;
		animFrame = 0;
		frameTicks = 0;
		finished = false;
		hitState = 0;
	}

	// true once the last frame has shown for its time
	boolean isFinished() {
		return finished;
	}

	void nextFrame() {
		if (finished) {
			return;
		}
		if (++frameTicks >= sprite.animFrames[(sprite.animFrameStart[state] + animFrame) * 2 + 1]) {
			frameTicks = 0;
			if (animFrame + 1 < sprite.animFrameCount[state]) {
				animFrame++;
			} else if (kind == 0 && state == UP) {
				// a standing figure loops
				animFrame = 0;
			} else {
				finished = true;
				// a swing that found no figure up is a miss
				if (kind == 2 && hitState == 0) {
					hitState = 1;
				}
			}
		}
	}

	void draw(Graphics g, int dx, int dy) {
		sprite.paintAnimFrame(g, state, animFrame, x + dx, y + dy, 0, 0, 0);
	}

	// a figure rises from a random free grave
	void spawn() {
		int free = 0;
		for (int i = 0; i < 9; i++) {
			if (!ZombieGame.holeOccupied[i]) {
				free++;
			}
		}
		if (free == 0) {
			return;
		}
		int n = MainCanvas.randomRange(0, free - 1);
		for (slot = 0; ZombieGame.holeOccupied[slot] || n-- > 0; slot++) {
		}
		ZombieGame.holeOccupied[slot] = true;
		x = ZombieGame.spawnPoints[slot][0];
		y = ZombieGame.spawnPoints[slot][1];
		// one figure in five must not be hit
		sprite = MainCanvas.randomRange(0, 4) == 0 ? ZombieGame.npcSprite : ZombieGame.zombieSprite;
		setState(RISE);
		hitTimer = 0;
		active = 1;
	}

	// a figure's life: rise, stay up, sink, or be struck by a swing at its grave
	void update() {
		if (state == UP && ZombieGame.swinging && ZombieGame.targetSlot == slot
				&& ZombieGame.weapon.hitState == 0) {
			strike();
		} else if (state == RISE && finished) {
			setState(UP);
			hitTimer = 0;
		} else if (state == UP && ++hitTimer > upTime[ZombieGame.currentStageGroup()]) {
			setState(SINK);
		} else if ((state == SINK || state == STRUCK) && finished) {
			if (hitState != 0) {
				ZombieGame.bonusActive = false;
			}
			ZombieGame.holeOccupied[slot] = false;
			active = 0;
		}
	}

	private void strike() {
		ZombieGame.weapon.hitState = -1;
		setState(STRUCK);
		hitState = 1;
		if (sprite == ZombieGame.npcSprite) {
			ZombieGame.comboBroken = true;
			return;
		}
		ZombieGame.hits++;
		ZombieGame.combo++;
		ZombieGame.comboTimer = 0;
		// the combo bonus grows with the combo up to 10
		int bonus = ZombieGame.combo > 10 ? 10 : ZombieGame.combo - 1;
		ZombieGame.progress += HIT_PROGRESS + bonus * 10;
		if (ZombieGame.mode == 1) {
			ZombieGame.arcadeScore += HIT_POINTS + bonus;
		}
		ZombieGame.bonusPoints = bonus;
		ZombieGame.bonusActive = bonus > 0;
		ZombieGame.shaking = true;
		ZombieGame.vibrate(100);
		// now and then a struck zombie drops an item of the stage group
		if (!ZombieGame.pickupActive && MainCanvas.randomRange(0, 2) == 0) {
			ZombieGame.pickupActive = true;
			ZombieGame.pickup.x = x;
			ZombieGame.pickup.y = y - 25;
			ZombieGame.pickup.setState(ZombieGame.currentStageGroup() * 2 + MainCanvas.randomRange(0, 1) + 4);
		}
	}
}
