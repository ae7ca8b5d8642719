package unnamed;

public final class Action extends RandomMotion {

    public int kind;


    public int command;

    private Board game;

    private int accelX, accelY;

    /*===============================================
    
    Method: move
    Adds the stored acceleration to the step values.

    - Adjusts the X step with                    -
      the stored acceleration                    -
    
    - Adjusts the Y step with                    -
      the stored acceleration                    -
    
    ===============================================*/

    public final void move() {
        stepX += accelX;
        stepY += accelY;
    }

    public int extra;
    /*===============================================
    
    Method: attach
    Handles an event from the given scene for the
    action it carries.

    - Event 1 enables the canvas and
      removes this action from the game.

    - Events 2 and 8 run the carried
      action's command on the canvas,
      or add a text block at its
      position when its kind is 1,
      then remove this action from
      the game.

    - Refreshes the game in every case.

    ===============================================*/

    public final void attach(LevelScene scene) {
        Action source = (Action) scene.startBall;
        MainCanvas canvas = game.canvas;
        if (scene.pathIndex == 1) {
            canvas.setOptionEnabled(0, true);
            game.removeAction(this);
        }

        if (scene.pathIndex == 2 || scene.pathIndex == 8) {
            if (source.kind != 1) {
                if (source.command == 2) {
                    canvas.picker.selectAt(7);
                }

                if (source.command == 0) {
                    canvas.picker.selectAt(6);
                }

                if (source.command == 6) {
                    canvas.scorpion.activate();
                }

                if (source.command == 3) {
                    canvas.net.enter();
                }

                if (source.command == 5) {
                    for (int i = 0; i < canvas.blockers.length; i++) {
                        canvas.blockers[i].start();
                    }
                }

                if (source.command == 4) {
                    canvas.marbles.startReverse();
                }

                if (source.command == 1) {
                    canvas.marbles.startSlowDown();
                    game.slowTokens();
                }

                if (source.command >= 7) {
                    canvas.marbles.removeBallsOfType(source.command - 7);
                }
                canvas.loadHintText(source.command);
            } else {
                canvas.addScore(canvas.board.nextCoinScore(), 1, 0,0,
                        source.currX,
                        source.currY - (source.halfHeight << 1), true, 4);
            }

            game.removeAction(this);
        }

        game.refresh();
    }

    /*===============================================
    
    Method: configure
    Configures the object with position, offset, and
    action data.

    - Applies position and scaling                -
      through the base setup.                     -
    
    - Stores the acceleration added               -
      to the step on each move.                   -
    
    - Assigns behavior data from                  -
      the provided parameters.                    -
    
    ===============================================*/

    public final void configure(int x, int y, int halfWidth, int halfHeight,
                      int velX, int velY,
                      int accelerationX, int accelerationY, int kind, int commandId) {

        super.launch(x, y, halfWidth, halfHeight, velX, velY);

        this.accelX = accelerationX;
        this.accelY = accelerationY;
        this.kind = kind;
        this.command = commandId;
    }

    public Action(Board game) {
        this.game = game;
    }

}
