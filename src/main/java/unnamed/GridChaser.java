/*
 * Controls a tile-map enemy that stands and turns, walks a waypoint path, or wanders, and that
 * chases, follows and walks back once it spots the player sprite in slot 0 of Game.game.sprites.
 * Each update() first plays out any alert pause, then calls detectTarget(). detectTarget()
 * measures tile distance and facing, counts blocking tiles and, for a patrolling chaser, runs the
 * breadth-first findPath(), whose turning points become the new path. Paths are Vectors of Shorts
 * with the tile column in the high byte and the row in the low byte, and followPath() walks them
 * through pathIndex and stepSign. pushPath() saves the current path and its packed state on a
 * stack, and popState() restores them, so a chase, a follow and the walks back unwind in reverse
 * order to the original patrol. setDirection() picks the frame list from facing and walking, and
 * paint() draws it, swapping in the alert sheet and a blinking alert icon.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Position, facing, speed, active, walking, the frame list and the move, translate and nextFrame
 * calls used here come from Sprite.
 */
public final class GridChaser extends Sprite
{
    /**
     * mode decides what BEHAVIOR_PATROLLING does in update(): turn in place, follow currentPath,
     * or take random steps.
     */
    public final static byte MODE_STAND 	= 0;
    public final static byte MODE_PATROL 	= 1;
    public final static byte MODE_WANDER 	= 2;

    public SpriteSheet alertAnimation = null;

    /**
     * Starts at pathIndex 1, stepping forward with walking frames selected, because index 0 of a
     * path is its starting tile.
     */
    public GridChaser(byte type, SpriteSheet spriteSheet)
    {
        super.type = type;

        this.spriteSheet = spriteSheet;

        baseFrame = 1;
        pathIndex = 1;
        stepSign  = 1;
        walking = true;
    }

    /**
     * behavior picks the branch taken in update(). It is saved and restored with each path, and
     * detectTarget() treats any value above 0 as being off patrol.
     */
    public final static byte BEHAVIOR_PATROLLING	= 0;
    public final static byte BEHAVIOR_CHASING	 	= 1;
    public final static byte BEHAVIOR_FOLLOWING 	= 2;
    public final static byte BEHAVIOR_RETURNING 	= 3;

    public byte mode;
    // The smallest step added to speed/2, and the standing turn interval in ms.
    public static final byte minStep = 1;
    /**
     * Standing turn interval in ms, recomputed from speed on every standing update.
     */
    public int moveInterval;
    /**
     * -1 when no alert or chase pause is running, 0 when one has been requested but not started,
     * otherwise the ms time it began. paint() shows alertIcon while it is 0 or more and alerted is
     * false.
     */
    private long alertStart = -1;
    /**
     * idleStart times the turns of a standing chaser and pauseStart the 2000 ms stop at each
     * patrol point; both are -1 when not counting.
     */
    private long idleStart = -1, pauseStart = -1;
    public byte behavior;
    public boolean alerted = false;

    public static SpriteSheet alertIcon = null;

    /**
     * Neighbour tile written by canStep() and read by findPath() when that step is accepted.
     */
    private int nextX, nextY;

    /**
     * Holds two Longs from the latest findPath() call: the drop in free heap in KB and the elapsed
     * ms.
     */
    public static Vector searchStats = null;
    // breadth-first search state, allocated only while findPath() runs
    private byte[] nodeX, nodeY, nodeDirection;
    /**
     * layerEnd[d] is the index of the last node found at depth d, so layer d runs from
     * layerEnd[d-1]+1 to layerEnd[d]. parentNode and nodeDirection let any node be traced back to
     * node 0, the start.
     */
    private short[] parentNode, layerEnd;
    private int currentNode, currentDirection, searchDepth;
    private int nodeCount;
    private int directionCount;
    /**
     * Indexed [row][column]; 1 marks a tile that is already queued.
     */
    private byte[][] visited;

    /**
     * Indexed by direction value: 0 up, 1 right, 2 down, 3 left, with y growing downward.
     */
    private static byte[] stepX = {
        0, 1, 0, -1
    };

    private static byte[] stepY = {
        -1, 0, 1, 0
    };

    /**
     * Puts x in the high byte and y in the low byte; for example, column 3 and row 5 give 0x0305.
     * followPath() reads them back with >>8 and &0xFF.
     */
    private static short packPos(byte x, byte y)
    {
        return (short) ((x<<8) | y);
    }

    /**
     * Returns 1 when the neighbour of currentNode in currentDirection is on the map, not yet
     * visited and walkable, otherwise 0. nextX and nextY keep that neighbour in every case.
     */
    private int canStep()
    {
        nextX = nodeX[currentNode]+stepX[currentDirection-1];
        nextY = nodeY[currentNode]+stepY[currentDirection-1];

        // Bounds are tested first so that visited and isWalkable are never indexed off the map.
        if (nextX >= Game.game.mapWidth || nextX < 0)
            return 0;

        if (nextY >= Game.game.mapHeight || nextY < 0)
            return 0;

        if (visited[nextY][nextX]==1)
            return 0;

        // isWalkable takes the row first, then the column.
        if (!Game.game.isWalkable(nextY, nextX))
            return 0;

        return 1;
    }

    // tiles recorded through setTargetTile(), followed once a chase reaches its end
    private Vector pendingMoves = new Vector();
    /**
     * savedStates holds pairs pushed as an Integer and then a Vector, so popState() pops the
     * Vector first.
     */
    private Vector currentPath;
    private Stack savedStates = new Stack();
    public byte pathIndex, stepSign;
    public byte pathLoops;/*0:Replay, 1:Bounce*/

    /**
     * The tile is appended to pendingMoves. During a follow, pushPath() installs that same Vector
     * as currentPath, so tiles added then lengthen the path being walked.
     */
    public final void setTargetTile(byte x, byte y)
    {
        pendingMoves.addElement(new Short(packPos(x, y)));
    }

    /**
     * A path whose first and last tiles are equal is a closed loop and replays (pathLoops 0). Any
     * other path runs to its end and back (pathLoops 1). The path must hold at least one element.
     */
    public final void setPath(Vector path)
    {
        currentPath = path;

        if (((Short) currentPath.elementAt(0)).shortValue()==
            ((Short) currentPath.elementAt(currentPath.size()-1)).shortValue()
        )
            pathLoops = 0;
        else
            pathLoops = 1;
    }

    /**
     * With a non-null path, saves the current path and state, then starts the new one at index 1,
     * going forward in bounce mode. With null, only behavior changes, so the chaser keeps walking
     * the same path under the new behavior.
     */
    private void pushPath(byte nextBehavior, Vector nextPath)
    {
        if (nextPath!=null)
        {
            if(nextPath.size() == 0)
                System.out.println("aa");

            // Each field takes one byte. A stepSign of -1 is stored as 0xFF and comes back as -1
            // through the byte cast in popState().
            int pathState = ((pathLoops&0xFF)<<24) | ((behavior&0xFF)<<16) | ((stepSign&0xFF)<<8) | (pathIndex&0xFF);
            savedStates.push(new Integer(pathState));
            savedStates.push(currentPath);

            currentPath = nextPath;
            stepSign    = 1;
            pathIndex   = 1;
            pathLoops   = 1;
        }

        behavior = nextBehavior;
    }

    /**
     * Restores the most recently saved path and state and returns true. On an empty stack it
     * returns false, which is what ends the loop in resetState().
     */
    private boolean popState()
    {
        if (!savedStates.isEmpty())
        {
            currentPath = (Vector) savedStates.pop();

            int pathState = ((Integer) savedStates.pop()).intValue();

            pathLoops = (byte) ((pathState>>24) & 0xFF);
            behavior  = (byte) ((pathState>>16) & 0xFF);
            stepSign  = (byte) ((pathState>>8) & 0xFF);
            pathIndex = (byte) (pathState & 0xFF);

            return true;
        }

        return false;
    }

    // Breadth-first search over walkable tiles; returns the start, every turning point
    // and the end of the path as packed tile positions, or null when no path reaches the target.
    private Vector findPath(int startX, int startY, int targetX, int targetY)
    {
        long heapSize = Runtime.getRuntime().freeMemory();
        long startTime = System.currentTimeMillis();

        boolean found = false;

        currentDirection = 0;
        currentNode = 0;
        nodeCount = 0;

        nextX = 0;
        nextY = 0;

        Vector resultPath = new Vector();

        searchDepth = 1;
        directionCount = 4;

        // Nodes are stored in arrays of 500 entries, and visited matches the map size.
        layerEnd = new short[100];
        parentNode = new short[800];
        nodeDirection = new byte[500];
        nodeX = new byte[500];
        nodeY = new byte[500];
        visited = new byte[Game.game.mapHeight][Game.game.mapWidth];

        searchDepth = 1;
        // Layer 1 holds only node 0, the start. layerEnd[0] = -1 makes the first expanded range
        // begin at node 0.
        layerEnd[1] = 0;
        layerEnd[0] = -1;

        nodeX[0] = (byte) startX;
        nodeY[0] = (byte) startY;

        // The search ends when the last layer added no node, or when layerEnd is full.
        while (!found && searchDepth<layerEnd.length-1 && layerEnd[searchDepth]>layerEnd[searchDepth-1])
        {
            // Opens the next layer empty, then appends to it every accepted neighbour of the
            // previous layer's nodes.
            searchDepth++;

            try
            {
                layerEnd[searchDepth] = layerEnd[searchDepth-1];
            }
            catch (Exception e)
            {
                System.out.println(searchDepth);
            }

            for (currentNode = layerEnd[searchDepth-2]+1; currentNode<=layerEnd[searchDepth-1]; currentNode++)
            {
                // Directions run 1..4 here so that canStep() can index stepX/stepY with
                // currentDirection-1.
                for (currentDirection = 1; currentDirection<=directionCount; currentDirection++)
                {
                    if (canStep()==1)
                    {
                        if (!found)
                        {
                            // The new node's index is the layer's new end, which keeps each layer
                            // contiguous in the arrays.
                            layerEnd[searchDepth]++;
                            nodeCount = layerEnd[searchDepth];
                            parentNode[nodeCount] = (short) currentNode;
                            nodeDirection[nodeCount] = (byte) currentDirection;
                            nodeX[nodeCount] = (byte) nextX;
                            nodeY[nodeCount] = (byte) nextY;
                            visited[nextY][nextX] = 1;

                            // On reaching the target, follows parentNode back to node 0 and
                            // collects the directions starting from the target end.
                            if (nextX==targetX && nextY==targetY)
                            {
                                int nodePointer = nodeCount;
                                while (nodePointer!=0)
                                {
                                    System.out.print(nodeDirection[nodePointer]);
                                    resultPath.addElement(new Byte(nodeDirection[nodePointer]));
                                    nodePointer = parentNode[nodePointer];
                                }

                                System.out.println();

                                found = true;
                            }
                        }
                    }
                }
            }
        }

        Long allocatedHeapSize = new Long((heapSize-Runtime.getRuntime().freeMemory())/1024);
        Long completeTime = new Long(System.currentTimeMillis()-startTime);

        searchStats = new Vector();
        searchStats.addElement(allocatedHeapSize);
        searchStats.addElement(completeTime);

        if (!found)
            return null;

        // Reverses the directions into start-to-target order and shifts them from 1..4 to 0..3 so
        // they match the DIRECTION_ constants.
        byte[] pathBytes = new byte[resultPath.size()];
        for (int i = resultPath.size()-1; i>=0; i--)
        {
            pathBytes[resultPath.size()-1-i] = (byte) (((Byte) resultPath.elementAt(i)).byteValue()-1);
        }

        // Keeps the start, each tile where the direction changes, and the end. For example, from
        // (2,3) with steps right, right, down: (2,3) is added, x reaches 4, the change to down
        // adds (4,3), and the last step adds (4,4).
        resultPath.removeAllElements();
        resultPath.addElement(new Short(packPos((byte)startX, (byte)startY)));

        byte lastDirection = pathBytes[0];
        for (int i = 0; i<pathBytes.length; i++)
        {
            if (lastDirection!=pathBytes[i])
            {
                resultPath.addElement(new Short(packPos((byte)startX, (byte)startY)));
                lastDirection = pathBytes[i];
            }

            switch (pathBytes[i])
            {
                case DIRECTION_UP:
                    startY--;
                    break;
                case DIRECTION_RIGHT:
                    startX++;
                    break;

                case DIRECTION_DOWN:
                    startY++;
                    break;
                case DIRECTION_LEFT:
                    startX--;
                    break;
            }

            if (i == pathBytes.length-1)
            {
                resultPath.addElement(new Short(packPos((byte)startX, (byte)startY)));
            }
        }

        // Drops the search arrays; the next call allocates new ones.
        layerEnd = null;
        parentNode = null;
        nodeDirection = null;
        nodeX = null;
        nodeY = null;
        visited = null;

        return resultPath;
    }

    private void moveBy(int dx, int dy, boolean walk)
    {
        // facing is the current direction. dx and dy come in as magnitudes and get a sign and axis
        // from it.
        switch (facing)
        {
            case DIRECTION_UP :
                dx = 0;
                dy = -dy;
                break;
            case DIRECTION_RIGHT :
                dy = 0;
                break;
            case DIRECTION_DOWN :
                dx = 0;
                break;
            case DIRECTION_LEFT :
                dx = -dx;
                dy = 0;
                break;
        }

        // Runs on every call, including calls with 0-pixel steps, so the frame index advances even
        // when the chaser does not move; walk chooses move() over translate().
        nextFrame();

        if (walk)
            move(dx, dy);
        else
            translate(dx, dy);
    }

    /**
     * For example, speed 4 gives 4/2+1 = 3 pixels per update along facing.
     */
    private void stepToward(boolean walk)
    {
        // Negative speed freezes the sprite, 0 moves 1 pixel per update, and other values move
        // speed/2+minStep.
        int step = (speed<0) ? 0 : ((speed==0) ? 1 : (speed/2+minStep));
        moveBy(step, step, walk);
    }

    // 2: still moving or pausing, 1: reached the end of the path, 0: reached its start
    private byte followPath()
    {
        byte retval = 2;

        // The reference point is the horizontal centre, 8 px above the bottom of the frame. The
        // target is the centre of the tile at pathIndex.
        int currentX = x + getFrameWidth() / 2;
        int currentY = y + getFrameHeight() - 8;
        int targetX  = 0, targetY  = 0;

        short nextTile;
        targetX = ((nextTile = ((Short)currentPath.elementAt(pathIndex)).shortValue())>>8) * Game.game.tileWidth + Game.game.tileWidth / 2;
        targetY = (nextTile&0xFF) * Game.game.tileHeight + Game.game.tileHeight / 2;

        int gapX = 0, gapY = 0;
        gapX = targetX - currentX;
        gapY = targetY - currentY;

        int stepX = 0, stepY = 0;
        stepX = stepY = (speed<0) ? 0 : ((speed==0) ? 1 : (speed/2+minStep));

        // Each step is clamped to the remaining gap so the chaser lands exactly on the tile
        // centre; for example, a step of 3 with gapX 2 moves 2.
        if (Math.abs(gapX)<stepX) stepX = Math.abs(gapX);
        if (Math.abs(gapY)<stepY) stepY = Math.abs(gapY);

        // At a path point, a patrolling chaser first stands for 2000 ms with facing frames and
        // returns 2 while it waits. After that, pathIndex moves on by stepSign.
        if (gapX==0 && gapY==0)
        {
            if (BEHAVIOR_PATROLLING == behavior)
            {
                if (pauseStart==-1)
                {
                    pauseStart = System.currentTimeMillis();

                    walking = false;
                    setDirection(facing, true);
                }

                if (pauseStart!=-1)
                    if (System.currentTimeMillis()-pauseStart<=2000)
                        return 2;
                    else
                    {
                        walking = true;
                        setDirection(facing, true);
                        pauseStart = -1;
                    }
            }

            pathIndex += stepSign;

            // Past the end, a loop restarts at 1 because index 0 repeats the last tile, and a
            // bounce path goes back to size-2 and walks backward. For example, with size 4 the
            // index reaches 4 and the next target becomes 2.
            if (pathIndex==currentPath.size())
            {
                retval = 1;

                if (pathLoops==0)
                    pathIndex = 1;
                else
                {
                    pathIndex -= 2;
                    stepSign  = -1;
                }
            }
            else if (pathIndex==-1)
            {
                // Past the start, a bounce path turns forward again from index 1.
                retval = 0;

                if (pathLoops==1)
                {
                    pathIndex = 1;
                    stepSign = 1;
                }
            }
        }
        else
        {
            // Horizontal gaps are closed before vertical ones, so between two points the chaser
            // moves along x first.
            if (gapX>0)
                setDirection(DIRECTION_RIGHT, false);
            else if (gapX<0)
                setDirection(DIRECTION_LEFT, false);
            else if (gapY>0)
                setDirection(DIRECTION_DOWN, false);
            else if (gapY<0)
                setDirection(DIRECTION_UP, false);
        }

        moveBy(stepX, stepY, false);

        return retval;
    }

    public final void update()
    {
        // alert is not considered as a behaviour. when the alert action finishes,
        // we resume previous behaviour.
        if (!active)
            return;

        if (alerted)
        {
            // alertStart 0 comes from startAlert(). The first update records the time, shows
            // idleFrame and returns.
            if (alertStart==0)
            {
                alertStart = System.currentTimeMillis();

                walking = false;
                setFrames(idleFrame);
                return;
            }

            // The alert lasts 8000 ms. Afterwards path patrollers resume walking frames and the
            // other modes resume standing frames.
            if (alertStart+8000>System.currentTimeMillis())
                return;
            else
            {
                alertStart = -1;
                alerted = false;

                switch (mode)
                {
                    case (MODE_PATROL):
                        walking = true;
                        break;
                    case (MODE_WANDER):
                        walking = false;
                        break;
                    case (MODE_STAND):
                        walking = false;
                        break;
                }

                setDirection(facing, true);
            }
        }

        // A caught result (3) shows a message, queues command byte 21 through GameScreen and skips
        // the rest of the update.
        int targetState = detectTarget();
        switch (targetState)
        {
            case 3 :
                Game.showMessage("你被抓住了!", (byte) -1);
                GameScreen.enqueueCommand(new Object[]{new Byte((byte) 21)});
                return;
            default:
                break;
        }

        switch (behavior)
        {
            case (BEHAVIOR_PATROLLING):
                // A standing chaser turns clockwise, from up to right to down to left, each time
                // the interval passes. It restarts the timing after each turn.
                if (mode == MODE_STAND)
                {
                    // stand still and turn clockwise at intervals
                    walking = false;

                    if (idleStart==-1)
                        idleStart = System.currentTimeMillis();
                    // For example, speed = minStep+2 turns every 2000 ms.
                    moveInterval = (speed-minStep)*1000;
                    if (System.currentTimeMillis()-idleStart>moveInterval)
                    {
                        setDirection((byte)((facing+1)%4), false);
                        idleStart = -1;
                        return;
                    }
                    break;
                }

                if (mode == MODE_PATROL)
                {
                    if (!walking)
                        walking = true;

                    followPath();
                    return;
                }

                if (mode == MODE_WANDER)
                {
                    // walk randomly
                    int value = GameScreen.randomInt(0, 9);
                    // Low values take a step, 5 stops and faces a random direction, and higher
                    // values stop in place. A chaser that was standing takes the step first and
                    // loads walking frames afterwards.
                    if (value < 5)
                    {
                        stepToward(true);
                        if (!walking)
                        {
                            walking = true;
                            setDirection(facing, true);
                            return;
                        }
                        break;
                    }

                    if (value == 5)
                    {
                        if (walking)
                        {
                            walking = false;
                            setDirection(facing, true);
                        }

                        setDirection((byte) GameScreen.randomInt(0, 3), false);
                        return;
                    }

                    if (walking)
                    {
                        walking = false;
                        setDirection(facing, true);
                        return;
                    }
                }
                break;
            case (BEHAVIOR_CHASING):
                // detectTarget() sets alertStart to 0 when a chase begins. The first chasing
                // update records the time and stands still.
                if (alertStart==0)
                {
                    alertStart = System.currentTimeMillis();

                    walking = false;
                    setDirection(facing, true);
                    return;
                }

                if (alertStart+1000>System.currentTimeMillis())
                    return;
                else
                {
                    // The != -1 test makes the switch back to walking frames happen once; after
                    // it, alertStart stays -1.
                    if (alertStart!=-1)
                    {
                        walking = true;
                        setDirection(facing, true);

                        alertStart = -1;
                    }
                }

                // 显示惊叹号并停顿1000毫秒后开追
                byte status = followPath();
                // At the chase path's end, followPath() has already turned the chaser backward.
                // RETURNING is set without saving. Unless the player is too far (2), that
                // returning state is saved and pendingMoves is followed. Otherwise the chaser
                // drops pendingMoves, leaves the player's followers and walks the chase path back.
                if (1 == status)
                {
                    pushPath(BEHAVIOR_RETURNING, null);
                    if (targetState != 2)
                    {
                        pushPath(BEHAVIOR_FOLLOWING, pendingMoves);
                        return;
                    }

                    pendingMoves.removeAllElements();
                    ChaserSprite player = (ChaserSprite) Game.game.sprites[0];
                    player.removeFollower(this);
                    return;
                }
                break;
            case (BEHAVIOR_FOLLOWING):
                {
                    // Stops following when the player is too far or the end of pendingMoves is
                    // reached. With state 2, followPath() is not called, so the chaser does not
                    // move this update.
                    if (targetState != 2 && followPath() != 1)
                        break;

                    ChaserSprite player = (ChaserSprite) Game.game.sprites[0];
                    player.removeFollower(this);
                    // Walks back along pendingMoves from where it stands. Reaching its start pops
                    // the saved RETURNING state for the chase path, and reaching that path's start
                    // pops the patrol state.
                    stepSign = -1;
                    pushPath(BEHAVIOR_RETURNING, null);
                    break;
                }
            case (BEHAVIOR_RETURNING):
                if (0 == followPath())
                {
                    // back at the start of the path, restore the saved state.
                    popState();
                    return;
                }
                break;
        }
    }

    /**
     * Direction values match the stepX/stepY indices and the 0..3 codes built by findPath(), so
     * (facing+1)%4 turns clockwise.
     */
    public final static byte DIRECTION_DOWN 		= 2;
    public final static byte DIRECTION_LEFT 		= 3;
    public final static byte DIRECTION_RIGHT 		= 1;
    public final static byte DIRECTION_UP 			= 0;
    /**
     * Each walking list repeats every image so that it holds for two frame steps.
     */
    public final static byte[] walkUpFrames 		= {20, 20, 21, 21, 22, 22, 23, 23};
    public final static byte[] walkDownFrames 		= {1, 1, 2, 2, 3, 3, 4, 4};
    public final static byte[] walkRightFrames 		= {13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18};
    public final static byte[] walkLeftFrames 		= {6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11};
    public final static byte[] faceUpFrame 			= {19};
    public final static byte[] faceDownFrame 		= {0};
    public final static byte[] faceRightFrame 		= {12};
    public final static byte[] faceLeftFrame 		= {5};
    public final static byte[] idleFrame 			= {0};

    public final void paint(Graphics g)
    {
        if (!active)
            return;

        SpriteSheet image = spriteSheet;

        // An alerted chaser draws from alertAnimation with the same frame index, shifted so its
        // bottom lies 4 px below the bottom of the normal frame.
        if (alerted)
            image = alertAnimation;

        byte frame = frames[frameIndex];

        if (!alerted)
            image.drawFrame(g, frame, x-Game.cameraX, y-Game.cameraY);
        else
            image.drawFrame(g, frame,
                x-Game.cameraX,
                y-Game.cameraY+getFrameHeight() - alertAnimation.frameHeight+4
            );

        g.setColor(0xFF0000);

        // alertIcon alternates between frames 0 and 1 every two ticks, for example frame 0 at
        // ticks 0-1 and frame 1 at ticks 2-3. It is centred above the sprite.
        if (alertStart>=0 && !alerted)
            alertIcon.drawFrame(g, ((int) (Game.game.elapsedTicks/2))%2,
                x-Game.cameraX + getFrameWidth()/2 - alertIcon.frameWidth/2,
                y-Game.cameraY-alertIcon.frameHeight
            );
    }

    /**
     * Pops every saved state, so the state saved first (the patrol path and behavior) is the one
     * left. It then clears the alert and restarts that path at index 1.
     */
    public final void resetState()
    {
        while (popState());

        alertStart = -1;
        alerted = false;
        pathIndex = 1;
    }

    public final void setDirection(byte direction, boolean force)
    {
        // force reloads the frames when only walking has flipped. walking selects
        // the walking animation and otherwise the single facing frame is used.
        if (direction != facing || force)
        {
            facing = direction;

            if (walking)
            {
                switch (facing)
                {
                    case (DIRECTION_UP):
                        setFrames(walkUpFrames);
                        break;
                    case (DIRECTION_DOWN):
                        setFrames(walkDownFrames);
                        break;
                    case (DIRECTION_LEFT):
                        setFrames(walkLeftFrames);
                        break;
                    case (DIRECTION_RIGHT):
                        setFrames(walkRightFrames);
                        break;
                }

                return;
            }

            switch (facing)
            {
                case (DIRECTION_UP):
                    setFrames(faceUpFrame);
                    break;
                case (DIRECTION_DOWN):
                    setFrames(faceDownFrame);
                    break;
                case (DIRECTION_LEFT):
                    setFrames(faceLeftFrame);
                    break;
                case (DIRECTION_RIGHT):
                    setFrames(faceRightFrame);
                    break;
            }
        }
    }

    // 0: nothing, 1: player seen, 2: player too far away while not patrolling, 3: player caught
    private int detectTarget()
    {
        byte retval = 0;

        // Sight range in tiles, read unsigned from a per-difficulty table.
        int sightRange = (Game.game.sightRanges[GameScreen.defaultDifficulty]&0xFF);

        ChaserSprite player = (ChaserSprite) Game.game.sprites[0];

        // Both positions are taken as the tile under each sprite's reference point: its horizontal
        // centre, 8 px above its bottom.
        int playerViewX = (player.x + player.getFrameWidth()/2) / Game.game.tileWidth;
        int playerViewY = (player.y + player.getFrameHeight()-8) / Game.game.tileHeight;

        int tileX = (x + getFrameWidth()/2) / Game.game.tileWidth;
        int tileY = (y + getFrameHeight()-8) / Game.game.tileHeight;

        // Squared tile distance; for example, 3 across and 1 down gives 10.
        int distance = (playerViewX-tileX)*(playerViewX-tileX) + (playerViewY-tileY)*(playerViewY-tileY);

        // Off patrol, a value above 8 (further than a 2 by 2 diagonal) reports too far. A later
        // in-front result can still replace it.
        if (behavior>0)
            if (distance>8)
                retval = 2;

        // The front test is a half-plane on pixel positions. Facing right, any player further
        // right within range counts.
        if (distance<sightRange*sightRange)
        {
            boolean inFront = false;
            switch (facing)
            {
                case (DIRECTION_UP):
                    if (y>player.y)
                        inFront = true;
                    break;
                case (DIRECTION_RIGHT):
                    if (x<player.x)
                        inFront = true;
                    break;
                case (DIRECTION_DOWN):
                    if (y<player.y)
                        inFront = true;
                    break;
                case (DIRECTION_LEFT):
                    if (x>player.x)
                        inFront = true;
                    break;
            }

            if (inFront)
            {
                // The player is caught at a squared distance of 4 or less, such as 2 tiles
                // straight ahead or 1 by 1 diagonally. This also clears pendingMoves and all
                // followers.
                if (distance<=4)
                {
                    retval = 3;

                    pendingMoves.removeAllElements();
                    player.clearFollowers();
                }
                else
                    retval = 1;
            }

            if (inFront)
            {
                if (behavior==BEHAVIOR_PATROLLING)
                {
                    // The checked box spans every tile between the chaser's tile and the player's
                    // tile on both axes.
                    int xfrom, xto, yfrom, yto;
                    int block1 = 0, block2 = 0;

                    if (tileX>playerViewX) {
                        xfrom = playerViewX;
                        xto = tileX;
                    }
                    else {
                        xfrom = tileX;
                        xto = playerViewX;
                    }

                    if (tileY>playerViewY) {
                        yfrom = playerViewY;
                        yto = tileY;
                    }
                    else {
                        yfrom = tileY;
                        yto = playerViewY;
                    }

                    // too many blocked tiles between chaser and player: no sight
                    for (int ty = yfrom; ty<=yto; ty++)
                        for (int tx = xfrom; tx<=xto; tx++)
                        {
                            // block1 counts over the whole box, row by row, and returns 0 once it
                            // exceeds half the box width. For example, columns 2 to 6 allow 2
                            // blocked tiles, and a one-column box allows none. A 0 returned here
                            // replaces any 1 or 3 set above.
                            if (!Game.game.isWalkable(ty, tx))
                                block1++;

                            if (block1>(xto-xfrom)/2)
                                return 0;
                        }

                    for (int tx = xfrom; tx<=xto; tx++)
                        for (int ty = yfrom; ty<=yto; ty++)
                        {
                            // The second pass counts column by column against half the box height.
                            if (!Game.game.isWalkable(ty, tx))
                                block2++;

                            if (block2>(yto-yfrom)/2)
                                return 0;
                        }

                    // A player that no path reaches is not chased.
                    Vector chasePath = findPath(tileX, tileY, playerViewX, playerViewY);
                    if (chasePath==null)
                        return retval;
                    // Switches to chasing along the found path, and removes and then adds this
                    // chaser in the player's followers.
                    pushPath(BEHAVIOR_CHASING, chasePath);

                    pendingMoves.removeAllElements();
                    player.removeFollower(this);
                    player.addFollower(this);

                    // A value of 0 makes update() start the 1000 ms pause before the chase.
                    alertStart = 0;
                    return retval;
                }
            }
        }

        return retval;
    }

    /**
     * Setting alertStart to 0 makes the next update() begin the 8000 ms alert.
     */
    public final void startAlert()
    {
        alerted = true;
        alertStart = 0;
    }
}
