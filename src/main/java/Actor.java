import javax.microedition.lcdui.Image;

/**
 * One thing in the world: the hero, an enemy or a prop. x is across, z is the ground line (depth)
 * and y the height the body stands at; width and height are the footprint that casts the shadow.
 */
public final class Actor {

	/**
	 * What a sprite type looks like: its strip of frames and their size, from res/s/types.txt.
	 */
	public static final class Frame {
		public Image image;
		public int frameWidth;
		public int frameHeight;
		public int count;
		public int portrait;
		public int health;
		public int speed;
	}

	/** 0 the hero, 1 an enemy, 2 a prop, 40 drawn centred on its frame. */
	public int kind;
	public int type;
	public int x, y, z;
	public int width = 24, height = 8;
	/** Bit 1: mirrored (facing left). */
	public int flags;
	public boolean hidden;
	public Actor attached;
	public boolean trigger;
	public boolean triggered;
	public Frame frame;
	public int depthShift;
	public int speed;
	public int portrait;

	/**
	 * Each blow takes one. At 0 or below the actor falls, DEAD, and stays down.
	 */
	public int health;
	/** The action it is doing: STAND 0, ATT 512, DEAD 3840 or WALK. */
	public int action;
	/** The frame of its strip being shown, and how long the action has run. */
	public int step;
	public int timer;
	/**
	 * Walking direction, each -1, 0 or 1. A WALK tick moves x and z by these times speed.
	 */
	public int dx, dz;
}
