/*
 * Provides 16.16 fixed-point maths and one general-purpose object whose instances fill separate
 * roles: an image that draws itself, a ResultListener that queues every callback as an Object[] in
 * events, a rotating view whose angle tables feed transformChild's perspective projection, and a
 * stack of levels with three child slots each. For the stack, loadPattern or placeSegment changes
 * the slots, and then recalcTotals, propagateHeights, propagateWeights and recomputeAngles must
 * run in that order, because each reads what the one before it wrote. computeSlotScore and
 * isWithinBounds then judge moves from those totals. Another instance walks
 * SpriteRenderer.frameTable in runScript, drives the shared BaseScreen with synthetic keys and
 * shows counters until the table ends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields change meaning with the role. On a level, period is the summed child weight, value the
 * weight of the level plus everything above it, length the weighted centre, and minBound and y the
 * allowed range. On the script runner, rate counts slots and length is the dialog's y.
 */
public final class Board implements ResultListener {
   public static final String[] midiPaths;
   /**
    * Put into emptied slots by detachChild, resetAll and loadPattern. Slot tests treat a slot as
    * empty only when its occupant reports isLeaf, meaning childCount 0.
    */
   public static Board emptySegment;
   public static Board leftSegment;
   public static Board rightSegment;
   public static int score;
   /**
    * Raised by placeSegment outside replays and set back to 0 when runScript reaches the end of
    * its table.
    */
   public static int moves;
   /**
    * Screen height minus the backdrop image height, set by allocateBuffers.
    */
   public static int baseline;
   private String[] names;
   private int[][] history;
   public Image image;
   public int period;
   public boolean active;
   /**
    * Each element is an Object[]. Index 0 holds an Integer kind code, index 1 the request id, and
    * any later entries carry the callback's arguments. Writers lock on the Vector itself.
    */
   public Vector events;
   public int phase;
   public boolean fast;
   public int childCount;
   public String[] labels;
   public int x;
   public int[] cosines;
   public int y;
   public int minBound;
   public boolean flagged;
   public int[] weights;
   public Board[] segments;
   public int mid;
   public int value;
   public int type;
   public int rate;
   public Board[] children;
   public int index;
   /**
    * The block most recently taken out by placeSegment. resetAll sets it to null.
    */
   public Board pending;
   public int length;
   int[] altSines;
   int[] savedAngles;
   /**
    * Per-slot rotation angles in 16.16 radians, kept in [0, 2π) by advanceSegment. sines and
    * cosines cache their sine and cosine. weights, altSines and altCosines do the same for the
    * tilt axis in stepPhases.
    */
   int[] angles;
   int[] offsets;
   int[] altCosines;
   int[] sines;
   long startTime;
   BaseScreen game;
   /**
    * Occupancy of slots 0 to 2, written by recalcTotals.
    */
   boolean[] flags;

   static {
      String[] basePaths = new String[]{"", "", ""};
      String[] subPaths = new String[]{"", "", ""};
      String[] fileNames = new String[]{"/envmusic1", "/envmusic2", "/envmusic3"};
      String[] extensions = new String[]{".mid", ".mid", ".mid"};
      String[] mimeTypes = new String[]{"audio/midi", "audio/midi", "audio/midi"};
      // All three tracks share the same directory prefix.
      midiPaths = new String[]{"midi/midi-1-env/", "midi/midi-1-env/", "midi/midi-1-env/"};
   }

   public Board() {
      this.events = new Vector();
   }

   public Board(boolean first, boolean second, boolean third, boolean fourth) {
   }

   public Board(boolean first) {
   }

   public Board(boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
   }

   public Board(boolean first, boolean second, boolean third) {
   }

   public Board(int first, int second, int third) {
      this.setDimensions(0, 0, 0);
   }

   public Board(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth) {
      this.setDimensions(0, 0, 0);
   }

   public Board(BaseScreen game) {
      this.game = game;
   }

   public Board(BaseScreen game, boolean flag) {
      this.game = game;
   }

   // 16.16 fixed-point multiplication
   public static int mulFixed(int left, int right) {
      // The product is formed in 64 bits, so the 32.32 intermediate cannot overflow. The
      // arithmetic shift back to 16.16 rounds toward negative infinity. Example: 1.5 (98304) × 2.0
      // (131072) = 12884901888, and shifting right by 16 gives 196608, which is 3.0.
      return (int)(((long)left * right & -65536L) >> 16);
   }

   // 16.16 fixed-point division
   public static int divFixed(int dividend, int divisor) {
      // Shifting left by 32 and the quotient right by 16 equals (dividend << 16) / divisor. A zero
      // divisor throws ArithmeticException, and a result outside the int range wraps on the cast.
      // Example: 1.0 / 2.0 gives 2^48 / 131072 = 2^31, and shifting right by 16 gives 32768, which
      // is 0.5.
      long quotient = ((long)dividend << 32) / divisor;
      return (int)(quotient >> 16);
   }

   private Board(Image image) {
      this.image = image;
   }

   public Board(boolean first, boolean second) {
      this.rate = 245760;
   }

   /**
    * Each callback below only queues an event and returns. The codes 0 to 12 are each used by
    * exactly one callback, so the code alone identifies the source.
    */
   public final void onNotFound(int requestId) {
      this.postEvent(new Object[]{new Integer(8), new Integer(requestId)});
   }

   public final void onEmpty(int requestId) {
      this.postEvent(new Object[]{new Integer(10), new Integer(requestId)});
   }

   public final void onNoData(int requestId) {
      this.postEvent(new Object[]{new Integer(4), new Integer(requestId)});
   }

   public final void onFailure(int requestId) {
      this.postEvent(new Object[]{new Integer(2), new Integer(requestId)});
   }

   public final void onStream(int requestId, Board board, String text, int number) {
      this.postEvent(new Object[]{new Integer(3), new Integer(requestId), board, text, new Integer(number)});
   }

   public final void onPair(int requestId, String first, String second) {
      this.postEvent(new Object[]{new Integer(11), new Integer(requestId), first, second});
   }

   public final void onTextResult(int requestId, String text, int number) {
      this.postEvent(new Object[]{new Integer(12), new Integer(requestId), text, new Integer(number)});
   }

   public final void onBuilt(int requestId, int number, String text) {
      this.postEvent(new Object[]{new Integer(0), new Integer(requestId), new Integer(number), text});
   }

   public final void onSaved(int requestId, int number, String text) {
      this.postEvent(new Object[]{new Integer(1), new Integer(requestId), new Integer(number), text});
   }

   public final void onNicknameFailed(int requestId, int code) {
      this.postEvent(new Object[]{new Integer(6), new Integer(requestId), new Integer(code)});
   }

   public final void onCount(int requestId, int position) {
      this.postEvent(new Object[]{new Integer(7), new Integer(requestId), new Integer(position)});
   }

   public final void onList(int requestId, Vector list) {
      this.postEvent(new Object[]{new Integer(9), new Integer(requestId), list});
   }

   public final void onNickname(int requestId, String text) {
      this.postEvent(new Object[]{new Integer(5), new Integer(requestId), text});
   }

   // fixed-point sine; 411774 is 2*pi, 205887 is pi and 102943 is pi/2 in 16.16
   public static int sineFixed(int angle) {
      // Java's % keeps the sign of the dividend, so the sign is split off next and the folding
      // only sees non-negative angles.
      angle %= 411774;
      boolean negative;
      if (angle < 0) {
         negative = true;
      } else {
         negative = false;
      }

      if (negative) {
         angle = -angle;
      }

      // Folds the angle into [0, π/2] by symmetry. [π/2, π) maps to π − a. [π, 3π/2) maps to a − π
      // with the sign flipped. [3π/2, 2π) maps to 2π − a, also with the sign flipped.
      if (angle >= 102943) {
         if (angle >= 205887) {
            if (angle < 308830) {
               angle -= 205887;
               negative ^= true;
            } else {
               angle = 411774 - angle;
               negative ^= true;
            }
         } else {
            angle = 205887 - angle;
         }
      }

      // square is a² in 16.16, and result evaluates an odd fifth-degree polynomial in a. Traced
      // for π/2 (102943): square is 161701, the inner factor is 65536 − 23818 = 41718, and the
      // result is 65530, just under 1.0.
      int square = (int)((long)angle * angle >> 16);
      int result = (int)((long)angle * (65536L + ((long)square * (((long)square * 498L >> 16) - 10881L) >> 16)) >> 16);
      return negative ? -result : result;
   }

   public void setPosition(int posX, int posY) {
      this.x = posX;
      this.y = posY;
   }

   /**
    * transformChild uses period, phase and childCount as an x, y, z triple.
    */
   public void setDimensions(int period, int phase, int childCount) {
      this.period = period;
      this.phase = phase;
      this.childCount = childCount;
   }

   /**
    * 98304 (1.5) is non-zero, so after a reset the block counts as occupied and isLeaf returns
    * false.
    */
   public void reset() {
      this.childCount = 98304;
      this.type = 0;
   }

   /**
    * In locateSlot, type holds a level number. index takes its parity, which selects the wheel
    * offset and angle that findFreeSlot reads.
    */
   private void setIndex(int type) {
      this.type = type;
      this.index = type & 1;
   }

   static int wrapAngle(int coordinate) {
      // Rounds a 16.16 coordinate to a whole unit. fraction is coordinate minus its floor, which
      // lies in [0, 65536). Example: 1.75 (114688) has fraction 49152 ≥ 32768, so the result is
      // 114688 + 65536 − 49152 = 131072, which is 2.0.
      int fraction = modFixed(coordinate, 65536);
      if (fraction < 32768) {
         return coordinate >= 0 ? coordinate - fraction : coordinate + fraction;
      } else if (coordinate >= 0) {
         return coordinate + 65536 - fraction;
      } else {
         return coordinate + fraction - 65536;
      }
   }

   /**
    * angles must already be allocated. Every slot moves by the same step.
    */
   public void advanceAll(int step) {
      int count = this.angles.length;

      for(int i = 0; i < count; ++i) {
         this.advanceSegment(i, step);
      }

   }

   /**
    * The base weight comes from the level theme. It is doubled, then multiplied by 1.5, so both
    * flags together triple it: 65536 becomes 196608. recalcTotals sums these phases into the level
    * weight.
    */
   public void setTone(int world, boolean doubled, boolean boosted) {
      this.phase = SpriteRenderer.paletteA[world];
      if (doubled) {
         this.phase = mulFixed(this.phase, 131072);
      }

      if (boosted) {
         this.phase = mulFixed(this.phase, 98304);
      }

   }

   /**
    * Both arrays need at least three entries. Only the first three are copied.
    */
   public void saveAngles() {
      for(int i = 0; i < 3; ++i) {
         this.savedAngles[i] = this.angles[i];
      }

   }

   public void updateIfActive() {
      if (this.active) {
         this.runScript();
      }

   }

   public boolean hasNoImage() {
      return this.image == null;
   }

   public boolean isLeaf() {
      return this.childCount == 0;
   }

   /**
    * Only an occupied child raises the count, so attaching emptySegment leaves childCount
    * unchanged. Totals are not refreshed here, so the caller must run recalcTotals afterwards, as
    * loadPattern does after each row.
    */
   public void attachChild(Board child, int slot) {
      this.children[slot] = child;
      if (this.children[slot].childCount != 0) {
         ++this.childCount;
      }

   }

   /**
    * Unlike attachChild, this raises the count without checking the child and refreshes totals
    * straight away.
    */
   public void setChildAndRegister(int slot, Board child) {
      this.children[slot] = child;
      ++this.childCount;
      this.recalcTotals();
   }

   /**
    * The decrement assumes the slot was occupied. emptySegment is left in the slot so later isLeaf
    * checks see it as free.
    */
   public Board detachChild(int slot) {
      Board child = this.children[slot];
      this.children[slot] = emptySegment;
      --this.childCount;
      this.recalcTotals();
      return child;
   }

   /**
    * First tries the top level (length − 1). If findFreeSlot finds no empty slot there, it tries
    * level length, a fresh row above. minBound ends up as the chosen slot, or −1 if both searches
    * fail.
    */
   public void locateSlot(int key) {
      this.setIndex(this.length - 1);
      this.minBound = this.findFreeSlot(key);
      if (this.minBound == -1) {
         this.setIndex(this.length);
         this.minBound = this.findFreeSlot(key);
      }

   }

   /**
    * True once the slot's angle has passed π. findFreeSlot uses this to choose its scan direction.
    */
   public boolean isStretched(int slot) {
      return this.angles[slot] > 205887;
   }

   private void postEvent(Object event) {
      // Locking the Vector keeps callback threads from interleaving with any reader that locks the
      // same object.
      synchronized(this.events) {
         this.events.addElement(event);
      }
   }

   /**
    * offsets needs at least three entries. Slot 2 mirrors the direction.
    */
   public void setDirection(int direction) {
      this.phase = direction;
      this.offsets[2] = direction;
   }

   public void drawImage(Graphics graphics, int posX, int posY, int anchor) {
      graphics.drawImage(this.image, posX, posY, anchor);
   }

   public void drawRegionImage(Graphics graphics, int srcX, int srcY, int destX, int destY, int width, int height) {
      // The source and destination arguments come in a different order from Graphics.drawRegion.
      // Transform 0 draws the region unrotated, and anchor 0 is treated as top-left.
      graphics.drawRegion(this.image, srcX, srcY, width, height, 0, destX, destY, 0);
   }

   static int computeSway(int factor, int count, int value) {
      // Computes value / (count × factor × 6.25). mulFixed(163840, 163840) is 2.5 × 2.5.
      return divFixed(value, mulFixed(count * factor << 16, mulFixed(163840, 163840)));
   }

   static int computeAngleStep(int offset, int parts, int count, int value) {
      // Computes value × offset divided by ((parts × 2.5)² × count × 2.5 / 6). 393216 is 6.0.
      int scaled = mulFixed(value, offset);
      int width = mulFixed(parts << 16, 163840);
      return divFixed(scaled, divFixed(mulFixed(mulFixed(width, width), mulFixed(count << 16, 163840)), 393216));
   }

   public void advanceSegment(int slot, int step) {
      // degree is π/180 in 16.16, so rate is in degrees per step. Example: a step of 1 at rate
      // 3.75 (245760) turns the angle by about 3.75°. The modFixed call keeps the angle in [0,
      // 2π).
      int degree = divFixed(205887, 11796480);
      int delta = mulFixed(mulFixed(step << 16, this.rate), degree);
      this.angles[slot] = modFixed(this.angles[slot] + delta, 411774);
      this.sines[slot] = sineFixed(this.angles[slot]);
      this.cosines[slot] = sineFixed(this.angles[slot] + 102943);
      step = this.offsets[slot] + step;
      // Adding period before % keeps a small negative step in range. With period 16, offset 0 and
      // step −1, the offset becomes 15. A zero period throws.
      this.offsets[slot] = (step + this.period) % this.period;
   }

   public Board(String path) {
      this(ImageFont.loadImage(path));
   }

   public Board getCurrentChild() {
      // The level comes from game.selectedUnit and the slot from game.selectedSlot.
      Board segment = this.segments[this.game.selectedUnit];
      int slot = this.game.selectedSlot;
      return segment.children[slot];
   }

   public static int modFixed(int dividend, int divisor) {
      // divFixed and both shifts floor the quotient, so a negative dividend wraps upward. Example:
      // modFixed(−100000, 411774) gets whole −1.0 and returns −100000 + 411774 = 311774. Example:
      // modFixed(500000, 411774) returns 88226.
      int whole = divFixed(dividend, divisor) >> 16;
      whole <<= 16;
      return dividend - mulFixed(whole, divisor);
   }

   public void copySegmentState(int slot) {
      // Slot 2 becomes a copy of another slot's rotation state. weights and offsets are not
      // copied.
      this.angles[2] = this.angles[slot];
      this.altSines[2] = this.altSines[slot];
      this.sines[2] = this.sines[slot];
      this.altCosines[2] = this.altCosines[slot];
      this.cosines[2] = this.cosines[slot];
   }

   /**
    * A blocked slot scores a fixed 26 on difficulty 2 and 36 otherwise. With ignoreBalance set,
    * every free slot scores 0. Difficulty 2 uses the reduced (70%) evaluation, and unknown
    * difficulties score 0.
    */
   public int computeSlotScore(int difficulty, int segment, int slot, int mode) {
      if (!this.isBlocked(segment, slot)) {
         if (this.game.ignoreBalance) {
            return 0;
         } else {
            switch(difficulty) {
            case 0:
            case 1:
               return this.evaluateCandidate(segment, slot, mode, false);
            case 2:
               return this.evaluateCandidate(segment, slot, mode, true);
            default:
               return 0;
            }
         }
      } else {
         return difficulty == 2 ? 26 : 36;
      }
   }

   public void propagateWeights(int segment) {
      // Walks down from the given level. For each level it combines its own centre with the
      // combined centre of everything above, weighting each by its mass. At the top level, the
      // slot above is zeroed first so it adds nothing.
      Board current = this.segments[segment + 1];
      if (segment == this.length - 1) {
         current.type = 0;
         current.x = 0;
      }

      while(segment >= 0) {
         int aboveType = current.type;
         int aboveX = current.x;
         int aboveValue = current.value;
         current = this.segments[segment--];
         int ownRate = current.rate;
         int ownLength = current.length;
         int ownPeriod = current.period;
         // The axes swap between neighbouring levels. Own rate pairs with the above level's x, and
         // own length with its type. Example: own period 3.0 and length 2.5, with above value 6.0
         // and type 4.0, give x = (7.5 + 24) / 9 = 3.5.
         current.type = divFixed(mulFixed(ownPeriod, ownRate) + mulFixed(aboveValue, aboveX), ownPeriod + aboveValue);
         current.x = divFixed(mulFixed(ownPeriod, ownLength) + mulFixed(aboveValue, aboveType), ownPeriod + aboveValue);
      }

   }

   /**
    * Checks every level from length − 2 down to 0. The combined centre resting on it, which is the
    * type of the level above, must lie within its [minBound, y]. The top level itself is never
    * tested.
    */
   public boolean isWithinBounds() {
      if (this.game.ignoreBalance) {
         return true;
      } else {
         Board current = this.segments[this.length - 1];

         for(int i = this.length - 2; i >= 0; --i) {
            int aboveType = current.type;
            current = this.segments[i];
            if (aboveType < current.minBound || aboveType > current.y) {
               return false;
            }
         }

         return true;
      }
   }

   public boolean canPlace(int segment, int slot) {
      // An empty slot can never be taken. On the second level from the top, a slot can be taken
      // only when the top level holds all three blocks.
      return (segment != this.length - 2 || this.segments[segment + 1].childCount == 3) && !this.segments[segment].children[slot].isLeaf();
   }

   void propagateHeights(int segment) {
      // Accumulates downward, so each level's value is its own weight plus all weight above.
      // Example: the level above holds 0, and the periods from the top are 2, 3 and 4, giving
      // values 2, 5 and 9.
      int total = this.segments[segment + 1].value;

      while(segment >= 0) {
         Board current = this.segments[segment];
         total = current.period + total;
         current.value = total;
         --segment;
      }

   }

   public void stepPhases(int step) {
      // Here minBound is a per-step turn in degrees. Each tilt angle advances by minBound × π/180,
      // wraps into [0, 2π), and its sine and cosine are refreshed.
      int count = this.weights.length;

      for(int i = 0; i < count; ++i) {
         int delta = mulFixed(1 << 16, this.minBound);
         delta = mulFixed(delta, divFixed(205887, 180 << 16));
         delta = modFixed(this.weights[i] + delta, mulFixed(205887, 2 << 16));
         this.weights[i] = delta;
         this.altSines[i] = sineFixed(this.weights[i]);
         this.altCosines[i] = sineFixed(this.weights[i] + 102943);
      }

   }

   /**
    * value (2090) is the depth that transformChild adds to z, and y (2020) is the projection
    * scale. period 16 is the modulus for offsets. offsets, weights and angles each need three
    * entries. startAngle is given in degrees and converted to radians.
    */
   public void initialize(int column, int row, int bound, int speed, int startAngle, int spare) {
      this.value = 2090;
      this.y = 2020;
      this.minBound = bound;
      this.rate = speed;
      this.period = 16;

      for(int i = 0; i < 3; ++i) {
         this.offsets[i] = 0;
         this.weights[i] = 0;
         this.angles[i] = mulFixed(startAngle, divFixed(205887, 180 << 16));
      }

   }

   /**
    * Copies source into target, then does four things in order. It rotates (x, z) by the slot's
    * angle and tilts (y, z) by its tilt angle. It pushes z away by value and divides by z for
    * perspective. Finally it centres the result on the screen and rounds it to whole pixels. A z
    * of zero after adding the depth would throw in divFixed.
    */
   public void transformChild(int slot, Board source, Board target) {
      target.setDimensions(source.period, source.phase, source.childCount);
      int rotatedX = mulFixed(target.period, this.cosines[slot]) - mulFixed(target.childCount, this.sines[slot]);
      int rotatedZ = mulFixed(target.period, this.sines[slot]) + mulFixed(target.childCount, this.cosines[slot]);
      target.period = rotatedX;
      target.childCount = rotatedZ;
      int cos = this.altCosines[slot];
      int sin = this.altSines[slot];
      int tiltedY = mulFixed(target.phase, cos) - mulFixed(target.childCount, sin);
      int tiltedZ = mulFixed(target.phase, sin) + mulFixed(target.childCount, cos);
      target.phase = tiltedY;
      target.childCount = tiltedZ;
      int depth = this.value << 16;
      target.childCount += depth;
      // perspective projection onto the screen
      int screenX = mulFixed(target.period, divFixed(this.y << 16, target.childCount));
      int screenY = mulFixed(target.phase, divFixed(this.y << 16, target.childCount));
      // Half the screen width in 16.16. A 240-pixel screen gives 120 << 16.
      int centerX = this.game.board.game.getWidth() >> 1 << 16;
      screenX = screenX + centerX;
      screenY += this.game.board.phase << 16;
      screenX = wrapAngle(screenX);
      screenY = wrapAngle(screenY);
      // The projected point replaces x and y, and childCount is cleared to 0.
      target.setDimensions(screenX, screenY, 0);
   }

   /**
    * layout 3 means all three slots are occupied: the outer slots sit at sway ∓ 2·step/3 and the
    * middle at sway. layout 2 means outer slots only, and the middle gets 0. layout 1 means middle
    * only, and both sides get 0. Every value is scaled by 2.5 × count × 2.5.
    */
   static void computeSlotPositions(int count, int layout, int type, int value, int mid, int[] positions) {
      int sway = computeSway(layout, count, value);
      int scale = mulFixed(163840, mulFixed(count << 16, 163840));
      int step;
      int spread;
      if (layout != 1) {
         step = computeAngleStep(type - mid, 3, count, value);
         spread = divFixed(step, 3 << 16);
         spread <<= 1;
         positions[0] = mulFixed(sway - spread, scale);
         positions[2] = mulFixed(sway + spread, scale);
         if (layout != 2) {
            positions[1] = mulFixed(sway, scale);
         } else {
            positions[1] = 0;
         }
      } else {
         positions[2] = 0;
         positions[0] = 0;
         positions[1] = mulFixed(sway, scale);
      }

   }

   /**
    * Expects exactly 55 levels, each with a three-entry children array. A cleared level has every
    * slot empty and its range set to −1.
    */
   public void resetAll() {
      for(int i = 0; i < 55; ++i) {
         Board segment = this.segments[i];

         for(int slot = 0; slot < 3; ++slot) {
            segment.children[slot] = emptySegment;
         }

         segment.length = 0;
         segment.mid = 0;
         segment.period = 0;
         segment.value = 0;
         segment.minBound = -1;
         segment.y = -1;
         segment.type = 0;
         segment.x = 0;
         segment.childCount = 0;
         segment.index = 0;
      }

      this.length = 0;
      this.pending = null;
   }

   /**
    * Advances one command in frameTable per call. Block commands fall through, adding to value: 21
    * and 16 end at 8, 18 at 6, 14 at 5, 17 at 4 and 15 at 2. Setting childCount to 32 makes draw
    * show the counter. Other commands return at once, with childCount left as the raw command.
    */
   public void runScript() {
      ++this.index;
      if (this.index != SpriteRenderer.frameTable.length) {
         this.value = 0;
         this.type = SpriteRenderer.frameTable[this.index];
         this.childCount = this.type;
         this.flagged = false;
         switch(this.type) {
         case 21:
            this.flagged = true;
         case 16:
            this.value += 2;
         case 18:
            ++this.value;
         case 14:
            ++this.value;
         case 17:
            this.value += 2;
            break;
         case 15:
            break;
         case 30:
            // Counts a slot. Slots 6 and 8 are skipped together with the two table entries that
            // follow them, so showSlot gets 7 or 9 instead.
            ++this.rate;
            if (this.rate == 6 || this.rate == 8) {
               ++this.rate;
               this.index += 2;
               this.type = SpriteRenderer.frameTable[this.index];
            }

            this.game.showSlot(this.rate);
            return;
         case 31:
            this.startTime = System.currentTimeMillis();
            return;
         case 34:
            // Skips forward to the next 35, counting the slot commands passed. It then steps back
            // one so the recursive call lands on that 35.
            while(SpriteRenderer.frameTable[this.index] != 35) {
               if (SpriteRenderer.frameTable[this.index] == 30) {
                  ++this.rate;
               }

               ++this.index;
            }

            --this.index;
            this.runScript();
            return;
         case 35:
            // Sends key 16 until the game is idle and the selected block can both be taken and
            // moved. Key 14 then acts on it, and the next command runs straight away.
            while(this.game.isBusy() || !this.game.board.canPlace(this.game.selectedUnit, this.game.selectedSlot) || !this.game.board.isMovable(this.game.selectedUnit, this.game.selectedSlot, false)) {
               this.game.sendKey(16);
            }

            this.game.sendKey(14);
            this.runScript();
            return;
         default:
            return;
         }

         this.value += 2;
         this.childCount = 32;
         // Picks the frame from value: 8 gives 3, 6 gives 2, 4 gives 1 and 2 gives 0. For 5 the
         // formula gives 1 but it is forced to 4. fast lowers each by 2.
         this.phase = (this.value >> 1) - 1;
         if (this.value == 5) {
            this.phase = 4;
         }

         if (this.fast) {
            this.phase -= 2;
         }
      } else {
         // The table is exhausted. The turn is handed back, the move count cleared, and the game
         // told the animation ended.
         this.active = false;
         this.game.turnReady = true;
         moves = 0;
         this.game.onAnimationEnd();
      }
   }

   public void start(boolean active) {
      this.active = active;
      this.fast = false;
      // Both counters start at −1, so the first runScript reads entry 0 and the first slot command
      // makes rate 0.
      this.rate = -1;
      this.index = -1;
      if (this.active) {
         Board banner = SpriteRenderer.panelSprite;
         this.x = 64;
         // The dialog's top-left is x = 64 and y = 128 − boxHeight/2, moved by half the banner's
         // size when a banner exists.
         this.length = 128 - (this.game.boxHeight >> 1);
         if (banner != null) {
            this.x -= banner.image.getWidth() >> 1;
            this.length += banner.image.getHeight() >> 1;
         }

         this.runScript();
      }

   }

   public void draw(Graphics graphics) {
      Board banner = SpriteRenderer.panelSprite;
      Board icon = SpriteRenderer.frameSprite;
      // Nothing is drawn while the game is hidden or in state 18.
      if (!this.game.hidden && this.game.state != 18) {
         if (banner != null) {
            banner.drawImage(graphics, this.x, this.length, 0);
         }

         // Only a block command (childCount 32) other than 21 shows the number. The frame icon
         // also needs y below 4.
         if (this.childCount == 32 && this.type != 21) {
            if (icon != null && this.y < 4) {
               icon.drawRegionImage(graphics, SpriteRenderer.partX[this.phase], SpriteRenderer.partY[this.phase], this.x + SpriteRenderer.subX[this.phase], this.length + SpriteRenderer.subY[this.phase], SpriteRenderer.partW[this.phase], SpriteRenderer.partH[this.phase]);
            }

            char[] digits = Integer.toString(this.value).toCharArray();
            graphics.setColor(16777215);
            ImageFont font = this.game.getFont();
            // Subtracting half a line height centres the digits vertically on the dialog point.
            font.drawChars(graphics, digits, digits.length, this.x + SpriteRenderer.frameAnchorX, this.length + SpriteRenderer.frameAnchorY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
         }
      }

   }

   /**
    * Scans the level stored in type for its first empty slot, normally from slot 0 upward. In four
    * combinations of wheel stretch, wheel offset 3 or 11, and key 2 or 5, it scans from slot 2
    * downward instead. Returns −1 if all three slots are occupied.
    */
   private int findFreeSlot(int key) {
      Board wheel = this.game.wheel;
      int offset = wheel.offsets[this.index];
      boolean stretched = this.game.wheel.isStretched(this.index);
      int slot = 0;
      boolean forward = true;
      if (stretched && (offset == 3 && key == 2 || offset == 11 && key == 5) || !stretched && (offset == 3 && key == 5 || offset == 11 && key == 2)) {
         slot = 2;
         forward = false;
      }

      Board segment = this.segments[this.type];

      while(slot > -1 && slot < 3) {
         if (segment.children[slot].isLeaf()) {
            return slot;
         }

         slot += forward ? 1 : -1;
      }

      return -1;
   }

   /**
    * Reads a header (a string, then four ints of which the second becomes period and the fourth
    * the record count), followed by count records. x holds the array capacity, so the arrays are
    * reallocated only when count grows. Returns count, or −1 on IOException. The stream is closed
    * in every case.
    */
   public int readState(DataInputStream stream) {
      int count;
      try {
         stream.readUTF();
         stream.readInt();
         this.period = stream.readInt();
         stream.readInt();
         count = stream.readInt();
         if (count > this.x) {
            this.offsets = new int[count];
            this.labels = new String[count];
            this.cosines = new int[count];
            this.names = new String[count];
         }

         // A negative count skips the loop and is returned unchanged.
         this.x = count;

         for(int i = 0; i < this.x; ++i) {
            this.offsets[i] = stream.readInt();
            this.labels[i] = stream.readUTF();
            this.cosines[i] = stream.readInt();
            this.names[i] = null;
            this.names[i] = stream.readUTF();
         }
      } catch (IOException e) {
         count = -1;
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
         }
      }

      return count;
   }

   /**
    * history has 8 rows and flags one entry, each sized by the level's layout entry, all cleared
    * to zero.
    */
   public void allocateBuffers(int level) {
      this.history = new int[8][SpriteRenderer.layoutTable[level]];
      this.flags = new boolean[SpriteRenderer.layoutTable[level]];

      int i;
      for(i = 0; i < SpriteRenderer.layoutTable[level]; ++i) {
         this.flags[i] = false;
      }

      for(i = 0; i < 8; ++i) {
         for(int j = 0; j < SpriteRenderer.layoutTable[level]; ++j) {
            this.history[i][j] = 0;
         }
      }

      MenuScreen.randomInt(SpriteRenderer.cellSizes[level] - SpriteRenderer.pageCounts[level]);
      // When a backdrop exists, both baseline and minBound are set to the screen height minus the
      // backdrop height.
      if (SpriteRenderer.backdropSprite != null) {
         this.index = 2;
         baseline = this.game.getHeight() - SpriteRenderer.backdropSprite.image.getHeight();
         this.minBound = baseline;
      }

   }

   public void loadPattern(int pattern) {
      int i;
      // Patterns 0 and 20 build full quick-play rows. Any other pattern reads a 66-byte record
      // from the theme's pack file: 54 slot kinds (three per level), then the level count, then
      // opponent settings.
      if (pattern != 0 && pattern != 20) {
         for(i = 0; i < 54; ++i) {
            this.children[i].reset();
            this.children[i].setTone(BaseScreen.levelThemes[this.game.currentLevel], false, false);
         }

         this.rate = 0;
         // Each theme holds six patterns. Example: theme 1, pattern 8 starts at (8 − 1 − 6) × 66 =
         // 66.
         int start = (pattern - 1 - BaseScreen.levelThemes[this.game.currentLevel] * 6) * 66;
         byte[] data = ImageFont.loadBytes("/pack" + (BaseScreen.levelThemes[this.game.currentLevel] + 1));
         int header = start + 54;
         this.length = data[header];
         int next = 0;

         for(int segment = 0; segment < this.length; ++segment) {
            for(int slot = 0; slot < 3; ++slot) {
               byte kind = data[start + segment * 3 + slot];
               // Kind 10 leaves the slot empty. Every other kind takes the next spare block in
               // order. Kind-3 blocks are counted in rate, which placeSegment later compares with
               // y.
               if (kind != 10) {
                  this.children[next].type = kind;
                  if (kind == 1) {
                     this.children[next].rate = 6553;
                  } else if (kind == 2) {
                     this.children[next].rate = MenuScreen.randomInt(1) << 16;
                  } else {
                     this.children[next].rate = 0;
                  }

                  if (kind == 3) {
                     ++this.rate;
                  }

                  this.segments[segment].attachChild(this.children[next++], slot);
               } else {
                  this.segments[segment].attachChild(emptySegment, slot);
               }
            }

            this.segments[segment].recalcTotals();
         }

         int extra = header + 10;
         this.game.players[1].lowLimit = data[header + 1];
         this.game.players[1].highLimit = data[header + 2];
         // The base byte is shifted by −2 plus a random amount, so the opponent's try limit varies
         // between loads.
         this.game.players[1].maxTries = data[header + 3] - 2 + MenuScreen.randomInt(5);
         this.game.players[1].setWeight(2, data[header + 4 + 1]);
         this.game.players[1].setWeight(1, data[header + 6]);
         this.game.players[1].setWeight(7, data[header + 8]);
         this.game.players[1].setWeight(4, data[header + 8 + 1]);
         this.game.players[1].setWeight(5, data[extra]);
         this.game.players[1].setWeight(6, data[extra + 1]);
      } else {
         // Quick play uses 14 full levels, or 18 for pattern 20. Limits come from /qppack, three
         // bytes per quickPlayLevel.
         this.length = 14;
         if (pattern == 20) {
            this.length = 18;
         }

         for(i = 0; i < this.length; ++i) {
            for(int slot = 0; slot < 3; ++slot) {
               this.children[i * 3 + slot].type = 0;
               this.children[i * 3 + slot].setTone(BaseScreen.levelThemes[this.game.currentLevel], false, false);
               this.segments[i].attachChild(this.children[i * 3 + slot], slot);
            }

            this.segments[i].recalcTotals();
         }

         byte[] data = ImageFont.loadBytes("/qppack");
         this.game.players[1].lowLimit = data[this.game.quickPlayLevel * 3];
         this.game.players[1].highLimit = data[this.game.quickPlayLevel * 3 + 1];
         this.game.players[1].maxTries = data[this.game.quickPlayLevel * 3 + 2] - 2 + MenuScreen.randomInt(5);
      }

      // Recomputes from the top level down, in the order each step needs: heights first, then the
      // combined centres that use them, then slot positions.
      this.propagateHeights(this.length - 1);
      this.propagateWeights(this.length - 1);
      this.recomputeAngles(this.length - 1);

      for(i = 0; i < 3; ++i) {
         this.flags[i] = false;
      }

   }

   /**
    * Takes the block out of the given level and refreshes the totals below it. It then chooses the
    * destination slot from the last key and scores nearby kind-3 blocks. childCount counts
    * removals made outside replays.
    */
   public void placeSegment(int segment, int slot, int posX, int posY) {
      if (!this.game.isReplay()) {
         ++this.childCount;
      }

      boolean cleared = false;
      this.pending = this.segments[segment].detachChild(slot);
      this.x = this.pending.type;
      this.pending.setPosition(posX, posY);
      this.propagateHeights(segment);
      this.propagateWeights(segment);
      this.locateSlot(this.game.lastKey);
      Board neighbour = this.segments[segment + 1];
      this.value = 0;

      // The first pass checks the level above, the second the level below, unless the removal was
      // at level 0. Each kind-3 block found becomes kind 0 and is counted in both y and value.
      for(int pass = 0; pass < 2; ++pass) {
         if (pass == 1) {
            if (segment == 0) {
               break;
            }

            neighbour = this.segments[segment - 1];
         }

         int count = neighbour.children.length;

         for(int i = 0; i < count; ++i) {
            if (!neighbour.children[i].isLeaf() && neighbour.children[i].type == 3) {
               neighbour.children[i].type = 0;
               ++this.y;
               ++this.value;
               cleared = true;
            }
         }
      }

      // Removing a kind-4 block turns every other occupied block in its level into kind 3 and
      // raises rate for each.
      if (this.pending.type == 4) {
         for(int i = 0; i < 3; ++i) {
            if (!this.segments[segment].children[i].isLeaf() && this.segments[segment].children[i].type != 3) {
               this.segments[segment].children[i].type = 3;
               ++this.rate;
            }
         }

         this.pending.type = 0;
      }

      // Posts event 30 once every counted kind-3 block has been cleared (y equals rate), outside
      // replays and only if the event is not already shown.
      if (cleared && this.y == this.rate && !this.game.eventShown && !this.game.isReplay()) {
         this.game.postEvent(30);
      }

      if (!this.game.isReplay()) {
         ++moves;
      }

   }

   /**
    * Empty or kind-3 slots never move. Otherwise the middle slot can move only when both side
    * slots are occupied, and a side slot only when the middle is. Example: with left and middle
    * occupied, slot 0 is movable and slot 1 is not.
    */
   public boolean isMovable(int segment, int slot, boolean ignoreSupport) {
      Board current = this.segments[segment];
      if (!current.children[slot].isLeaf() && current.children[slot].type != 3) {
         if (ignoreSupport) {
            return true;
         } else {
            boolean left;
            if (current.children[0].isLeaf()) {
               left = false;
            } else {
               left = true;
            }

            boolean middle;
            if (!current.children[1].isLeaf()) {
               middle = true;
            } else {
               middle = false;
            }

            boolean right;
            if (current.children[2].isLeaf()) {
               right = false;
            } else {
               right = true;
            }

            if ((slot != 1 || !left || !right) && (slot == 1 || !middle)) {
               return false;
            } else {
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Whether the slot is occupied is not checked. The result is false only when the middle is
    * occupied and either the slot is a side slot or both sides are occupied. An empty middle
    * blocks every slot.
    */
   public boolean isBlocked(int segment, int slot) {
      Board current = this.segments[segment];
      boolean left;
      if (current.children[0].isLeaf()) {
         left = false;
      } else {
         left = true;
      }

      boolean middle;
      if (!current.children[1].isLeaf()) {
         middle = true;
      } else {
         middle = false;
      }

      boolean right;
      if (current.children[2].isLeaf()) {
         right = false;
      } else {
         right = true;
      }

      return !(middle && (slot != 1 || left && right));
   }

   /**
    * For each level from the given one down to 0, this reads the level at index phase + 1. If that
    * level has blocks, it places the current level's children from that level's totals, using
    * this.weights as scratch. Otherwise the children keep their periods.
    */
   void recomputeAngles(int segment) {
      while(segment >= 0) {
         Board current = this.segments[segment];
         int nextIndex = current.phase + 1;
         int leftCount = current.children[0].childCount;
         int middleCount = current.children[1].childCount;
         int rightCount = current.children[2].childCount;
         int center = current.mid;
         Board next = this.segments[nextIndex];
         if (next.childCount != 0) {
            this.weights[2] = 0;
            this.weights[1] = 0;
            this.weights[0] = 0;
            boolean hasLeft;
            if (leftCount != 0) {
               hasLeft = true;
            } else {
               hasLeft = false;
            }

            boolean hasMiddle;
            if (middleCount != 0) {
               hasMiddle = true;
            } else {
               hasMiddle = false;
            }

            boolean hasRight;
            if (rightCount == 0) {
               hasRight = false;
            } else {
               hasRight = true;
            }

            int nextType = next.type;
            int nextValue = next.value;
            int nextCount = next.childCount;
            int[] positions = this.weights;
            if (hasLeft && hasMiddle && hasRight) {
               computeSlotPositions(nextCount, 3, nextType, nextValue, center, positions);
            } else if (hasLeft && !hasMiddle && hasRight) {
               computeSlotPositions(nextCount, 2, nextType, nextValue, center, positions);
            } else if (hasLeft && hasMiddle && !hasRight || !hasLeft && hasMiddle && hasRight) {
               // Handles two adjacent occupied slots. Two positions are spread around sway. When
               // the left is empty, the pair shifts to slots 1 and 2 and slot 0 gets 0. A single
               // side slot or an empty level leaves the zeros set above.
               int sway = computeSway(2, nextCount, nextValue);
               int spread = divFixed(computeAngleStep(nextType - center, 2, nextCount, nextValue), 2 << 16);
               int scale = mulFixed(163840, mulFixed(nextCount << 16, 163840));
               positions[0] = mulFixed(sway - spread, scale);
               positions[1] = mulFixed(sway + spread, scale);
               if (!hasLeft) {
                  positions[2] = positions[0];
                  positions[0] = 0;
               }
            } else if (!hasLeft && hasMiddle && !hasRight) {
               computeSlotPositions(nextCount, 1, nextType, nextValue, center, positions);
            }

            if (this.weights != null) {
               for(int i = 0; i < this.weights.length; ++i) {
                  // Each child's period becomes its position times the theme factor.
                  current.children[i].period = mulFixed(SpriteRenderer.themeColorsB[BaseScreen.levelThemes[this.game.currentLevel]], this.weights[i]);
               }
            }
         }

         --segment;
      }

   }

   /**
    * Scores how risky taking a slot is. A higher score means less counter-moment; 27 or more ends
    * the search early. The load is the block's period times its kind factor plus its own rate. The
    * level is scored against those below it first. The load is then shared among the levels above
    * by their block counts, and each of those is scored down to just above this level.
    */
   int evaluateCandidate(int segment, int slot, int mode, boolean reduced) {
      Board current = this.segments[segment];
      int best = 0;
      if (slot == 1 && mode == 3) {
         // In mode 3 the middle slot scores 0 when its level is full, and 27 otherwise.
         return this.segments[segment].childCount == 3 ? 0 : 27;
      } else {
         int childPeriod = current.children[slot].period;
         int kind = current.children[slot].type;
         int load = mulFixed(SpriteRenderer.extraColors[kind], childPeriod) + mulFixed(current.children[slot].rate, childPeriod);
         if (segment != 0) {
            boolean even;
            if ((segment & 1) != 0) {
               even = false;
            } else {
               even = true;
            }

            best = this.scoreBranch(segment, slot, 0, load, even, mode);
            if (reduced) {
               best = best * 70 / 100;
            }

            if (best >= 27) {
               return best;
            }
         }

         int total = 0;

         for(int i = this.length - 1; i > segment; --i) {
            total += this.segments[i].childCount;
         }

         // Each level above gets 2 × load × (its blocks / all blocks above), so a level with more
         // blocks carries more of the load.
         int share = mulFixed(2 << 16, divFixed(load, total << 16));
         boolean even;
         if ((segment & 1) == 0) {
            even = true;
         } else {
            even = false;
         }

         for(int i = this.length - 1; i > segment + 1; --i) {
            int candidate = this.scoreBranch(i, slot, segment + 1, mulFixed(this.segments[i].childCount << 16, share), even, mode);
            if (reduced) {
               candidate = candidate * 70 / 100;
            }

            if (candidate > best) {
               best = candidate;
            }

            if (best >= 27) {
               break;
            }
         }

         return best;
      }
   }

   /**
    * For each level from top − 1 down to bottom, span is chosen by the level's parity, mode and
    * slot. It is a distance from the centre to one end of the range, or from a fixed 7.5 (491520).
    * The moment is the weight above the level times span. limit grows by 1.5 × load for each level
    * below the top.
    */
   private int scoreBranch(int top, int slot, int bottom, int load, boolean even, int mode) {
      int span = 0;
      int best = 0;

      for(int i = top - 1; i >= bottom; --i) {
         boolean isEven;
         if ((i & 1) != 0) {
            isEven = false;
         } else {
            isEven = true;
         }

         if (even && isEven || !even && !isEven) {
            if (mode == 1) {
               span = 491520 - this.segments[i].type;
            }

            if (mode == 2) {
               span = this.segments[i].type;
            }

            if (mode == 3) {
               if (slot == 0) {
                  span = this.segments[i].x - this.segments[i].minBound;
               } else if (slot == 2) {
                  span = this.segments[i].y - this.segments[i].x;
               }
            }
         } else if (!even && isEven) {
            if (mode == 1) {
               span = this.segments[i].y - this.segments[i].x;
            }

            if (mode == 2) {
               span = this.segments[i].x - this.segments[i].minBound;
            }

            if (mode == 3) {
               if (slot == 0) {
                  span = 491520 - this.segments[i].type;
               } else if (slot == 2) {
                  span = this.segments[i].type;
               }
            }
         } else if (even && !isEven) {
            if (mode == 1) {
               span = this.segments[i].x - this.segments[i].minBound;
            }

            if (mode == 2) {
               span = this.segments[i].y - this.segments[i].x;
            }

            if (mode == 3) {
               if (slot == 0) {
                  span = this.segments[i].type;
               } else if (slot == 2) {
                  span = 491520 - this.segments[i].type;
               }
            }
         }

         int mass = this.segments[i].value - this.segments[i].period;
         int limit = mulFixed(load, mulFixed(top - i - 1 << 16, 98304));
         int moment = mulFixed(mass, span);
         int quarter = divFixed(limit, 4 << 16);
         int result;
         // A moment at or below a quarter of limit scores 36. Between a quarter and limit it
         // scores 27–35. At or above limit it falls from 27 toward 1, then 0. Example: limit 4.0
         // and moment 2.0 give quarter 1.0 and 36 − (3 + 1) = 32.
         if (moment >= limit) {
            int momentQuarter = divFixed(moment, 4 << 16);
            if (limit > momentQuarter) {
               result = divFixed(limit - momentQuarter, divFixed(moment - momentQuarter, 26 << 16)) + 65536 >> 16;
            } else {
               result = 0;
            }
         } else if (moment > quarter) {
            result = 36 - (divFixed(moment - quarter, divFixed(limit - quarter, 9 << 16)) + 65536 >> 16);
         } else {
            result = 36;
         }

         if (result > best) {
            best = result;
         }

         if (best >= 27) {
            break;
         }
      }

      return best;
   }

   public void recalcTotals() {
      boolean left;
      if (!this.children[0].isLeaf()) {
         left = true;
      } else {
         left = false;
      }

      boolean middle;
      if (this.children[1].isLeaf()) {
         middle = false;
      } else {
         middle = true;
      }

      boolean right;
      if (this.children[2].isLeaf()) {
         right = false;
      } else {
         right = true;
      }

      this.flags[0] = left;
      this.flags[1] = middle;
      this.flags[2] = right;
      int center;
      if (this.childCount != 0) {
         int i = 0;
         int weighted = 0;
         // The slot centres are 1.25, 3.75 and 6.25 (steps of 2.5), weighted by each child's
         // phase. Example: weights 1, 0, 1 give (1.25 + 6.25) / 2 = 3.75.
         int position = mulFixed(163840, 32768);
         int total = 0;

         while(i < 3) {
            weighted += mulFixed(position, this.children[i].phase);
            total += this.children[i].phase;
            ++i;
            position += 163840;
         }

         if (total != 0) {
            center = divFixed(weighted, total);
         } else {
            center = 0;
         }
      } else {
         center = 0;
      }

      this.length = center;
      // The range is taken from the occupied slots: the left slot fixes the lower end, the right
      // slot the upper end, and the middle supplies whichever end is missing. An empty level keeps
      // −65536 at both ends.
      this.minBound = -65536;
      this.y = -65536;
      this.mid = 0;
      if (middle) {
         this.minBound = 170393;
         this.y = 321127;
      }

      if (left) {
         this.minBound = 6553;
         if (!middle) {
            this.y = 157287;
         }
      }

      if (right) {
         this.y = 484967;
         if (this.minBound < 0) {
            this.minBound = 334233;
         }
      }

      this.mid = this.minBound + this.y >> 1;
      // Unlike the centre, the level weight is summed regardless of childCount.
      int sum = 0;

      for(int i = 0; i < 3; ++i) {
         sum += this.children[i].phase;
      }

      this.period = sum;
   }
}
