/**
 * Game object kept in a doubly linked list through prev and next, which Main maintains. Inactive
 * nodes are skipped when looking for neighbours. The position packs x into the high 32 bits and y
 * into the low 32 bits, in fixed-point units. tick runs step, which moves the sprite, updates
 * visibility and removes it when it expires. For timed sprites, tick then fires handleHit at
 * intervals. relink keeps layers in order along the list whenever an active sprite moves.
 */
public class Sprite {
   public Sprite prev;
   public Sprite next;
   public long position;
   /**
    * Tick when the sprite was activated or last fired handleHit. It is the base for the delay
    * check in tick.
    */
   private int lastTick;
   public int type;
   /**
    * A non-negative code is the sprite's own. A negative code points through Main.spriteForCode to
    * another sprite whose code is used.
    */
   public byte tileCode;
   public final int spawnTick;
   public long velocity;
   public int param;
   public boolean active;
   public boolean timed;
   public boolean expiring;
   public boolean visible;
   public boolean enabled;
   public Main game;
   public byte animFrame;
   public static int count;

   public Sprite(Main game, int type) {
      this.game = game;
      this.type = type;
      this.spawnTick = Main.gameClock.elapsed;
      this.enabled = true;
   }

   public final Sprite self() {
      return this;
   }

   public final Sprite findPrev() {
      // Walks back recursively past inactive sprites to the nearest active one, or null.
      return this.prev == null?null:(this.prev.active?this.prev:this.prev.findPrev());
   }

   public final Sprite findNext() {
      return this.next == null?null:(this.next.active?this.next:this.next.findNext());
   }

   public static int currentTick() {
      return Main.gameClock.elapsed;
   }

   public final int getX() {
      // Takes the high word and divides by the units per tile. The division truncates toward zero.
      return (int)(this.position >> 32) / Main.UNITS_PER_TILE;
   }

   public final int getY() {
      return (int)this.position / Main.UNITS_PER_TILE;
   }

   public final int getXFixed() {
      return (int)(this.position >> 32);
   }

   public final int getYFixed() {
      return (int)this.position;
   }

   /**
    * Unlike updatePosition, this always calls Main.placeSprite, even when the position has not
    * changed.
    */
   public final void setPosition(long newPosition) {
      this.updatePosition(newPosition);
      Main.placeSprite(this.self());
   }

   public final void updatePosition(long newPosition) {
      if(this.position != newPosition) {
         long oldPosition = this.position;
         this.position = newPosition;
         // An inactive sprite only stores the new value. An active one is re-ordered by layer and
         // Main gets the old position.
         if(this.active) {
            this.relink();
            Main.moveSprite(this.self(), oldPosition);
         }

      }
   }

   public final void setPositionTile(int x, int y) {
      this.setPosition(Main.packPosition(x, y));
   }

   public final byte getTileCode() {
      // Resolves recursively through any chain of negative codes.
      return this.tileCode < 0?Main.spriteForCode(this.tileCode).getTileCode():this.tileCode;
   }

   public final Sprite getTileSprite() {
      return this.tileCode >= 0?null:Main.spriteForCode(this.tileCode);
   }

   public final void unregister() {
      Main.removeSprite(this.self());
   }

   public boolean isSolid() {
      // Only types 8 to 12 are not solid.
      return this.type < 8 || this.type > 12;
   }

   public final void activate() {
      this.active = true;
      this.lastTick = currentTick();
      ++count;
   }

   public final void deactivate() {
      this.active = false;
      this.prev = null;
      --count;
   }

   public void step() {
      if(this.velocity != 0L) {
         // x and y are added separately so that y never carries into x
         long target = (long)((int)(this.position >> 32) + (int)(this.velocity >> 32)) << 32 | (int)this.position + (int)this.velocity & 0xffffffffL;
         // An invalid target keeps the current position and stops all further movement.
         if(!Main.isValidPosition(target)) {
            this.velocity = 0L;
         } else {
            this.updatePosition(target);
         }
      }

      this.updateVisibility(this.getX(), this.getY());

      if(this.expiring && currentTick() - this.spawnTick > this.getDuration()) {
         this.unregister();
      }

   }

   public final boolean isInRange(int x, int y, int margin) {
      int extraY = 0;
      // Type 6 gets 12 extra units of range above and below the view.
      if(this.type == 6) {
         extraY = 12;
      }

      return x >= Main.viewLeft - 1 - margin && x <= Main.viewRight + 1 + margin && y >= Main.viewTop - 1 - margin - extraY && y <= Main.viewBottom + 1 + margin + extraY;
   }

   public final void updateVisibility(int x, int y) {
      this.visible = this.enabled && this.isInRange(x, y, 0);
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
      this.updateVisibility(this.getX(), this.getY());
   }

   public void draw() {
      if(this.type >= 8 && this.type <= 12 || this.type >= 20 && this.type <= 25) {
         int frame = 0;
         boolean special = this.type >= 8 && this.type <= 12 && Main.isFlagSet(this.param) || this.type == 25;
         int color;
         int image;
         if(special) {
            image = 145;
            color = 21074;
         } else {
            image = 144;
            frame = this.type <= 12?this.type - 8:this.type - 20;
            color = 10144261;
         }

         // Triangle wave over 2000 ticks that rises 0 to 1000 and falls back. At tick 1500, pulse
         // is 500, so the size is 2 + 2000/1000 = 4.
         int pulse = currentTick() % 2000;
         if(pulse > 1000) {
            pulse = 2000 - pulse;
         }

         if(this.type < 20 || this.type > 25) {
            Main.drawEffect(this, image, frame, color, 2 + (pulse << 2) / 1000, 60);
         } else if(currentTick() - this.spawnTick < this.getDuration()) {
            int alpha = 60 - 59 * (currentTick() - this.spawnTick) / this.getDuration();
            Main.drawEffect(this, image, frame, color, 2 + 48 * (currentTick() - this.spawnTick) / this.getDuration(), alpha);
         }
      } else if(currentTick() - this.spawnTick < this.getDuration()) {
         // Types outside the effect ranges play animation 84 + type - 13, so type 13 uses
         // animation 84, timed from spawn.
         Main.drawAnimation(this, 84 + this.type - 13, currentTick() - this.spawnTick);
      }

   }

   public void handleHit() {
      if(this.type >= 8 && this.type <= 12) {
         Main.triggerSprite(this);
      }

   }

   public int getDelay() {
      return 0;
   }

   public int getLayer() {
      // Effect types and types 17 and 19 are on layer 0. All others are on layer 2.
      return this.type >= 8 && this.type <= 12 || this.type >= 20 && this.type <= 25 || this.type == 17 || this.type == 19?0:2;
   }

   public final int getDuration() {
      return this.type >= 20 && this.type <= 25?700:Main.animationLength(84 + this.type - 13);
   }

   public final void tick() {
      this.step();
      // step may have unregistered the sprite, so it stops here if the sprite is no longer active.
      if(!this.active) {
         return;
      }

      int now = currentTick();
      if(!this.timed) {
         this.lastTick = now;
      } else {
         int delay = this.getDelay();
         // handleHit fires only after more than getDelay ticks since the last fire. The base delay
         // is 0, so it fires whenever the clock has moved.
         if(now - this.lastTick > delay) {
            this.handleHit();
            this.lastTick = now;
         }

      }
   }

   public final void relink() {
      Sprite previous = this.findPrev();
      Sprite following = this.findNext();
      int layer = this.getLayer();
      // Re-inserts only when a neighbour breaks the non-decreasing layer order along next.
      if(following != null && following.getLayer() < layer || previous != null && previous.getLayer() > layer) {
         Main.unlinkSprite(this.self());
         Main.insertSprite(this.self(), previous, following);
      }

   }

   public static final void link(Sprite first, Sprite second) {
      if(first != null) {
         first.next = second;
      }

      if(second != null) {
         second.prev = first;
      }

   }

   public static Sprite createTimed(Main game, int type, long position) {
      Sprite sprite = new Sprite(game, type);
      sprite.expiring = true;
      sprite.setPosition(position);
      return sprite;
   }

   public static Sprite createMoving(Main game, int type, long position, long velocity) {
      Sprite sprite = new Sprite(game, type);
      sprite.expiring = true;
      sprite.setPosition(position);
      sprite.velocity = velocity;
      return sprite;
   }

   /**
    * Starts without a position and never expires. param chooses the flag that draw checks.
    */
   public static Sprite createIndexed(Main game, int type, int param) {
      Sprite sprite = new Sprite(game, type);
      sprite.expiring = false;
      sprite.param = param;
      sprite.timed = true;
      return sprite;
   }
}
