/*
 * A Sprite puzzle that cuts an image into a gridSize by gridSize grid, shuffles the tiles, and
 * lets the player swap pairs until every tile is back in its source cell. start shuffles, starts a
 * repeating timer and registers the sprite for six event ids through KeyRegistry. handleEvent
 * moves a cursor cell, marks one cell, swaps it with the next confirmed cell, and after each input
 * checks whether the tiles are in order. When they are, stop releases the timer and the listeners,
 * and state becomes 0. draw renders each cell from its source region, frames the marked cell and
 * blinks arrow sprites around the cursor, all animated by the frame counter that the timer ticks
 * advance.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Спрайт головоломки, в которой нужно расставить плитки по порядку.
 */
public final class SlidingPuzzle extends Sprite {

                    private int gridSize;
                    /**
                     * tiles[row][col] is the source tile shown in that cell. A tile value v comes
                     * from column v % gridSize and row v / gridSize of the image. The puzzle is
                     * solved when every cell holds its own row-major index.
                     */
                    private int[][] tiles;
                    private int imageIndex;
                    /**
                     * 3 after construction, 1 while choosing a first cell, 2 once a cell is
                     * marked, and 0 when solved. handleEvent reacts to moves only in states 1 and
                     * 2.
                     */
                    public byte state;
                    /**
                     * Row-major cell index under the cursor, or -1 when no game is running.
                     */
                    private int cursor = -1;
                    /**
                     * Row-major index of the cell waiting for a swap partner, or -1.
                     */
                    private int markedCell = -1;
                    /**
                     * One sprite per frame of GameData image 118. draw shows frames 0 to 3 or 4 to
                     * 7, and layoutSprites places each one by its index modulo 4.
                     */
                    private GameSprite[] sprites;
                    /**
                     * EventScheduler handle of the animation timer, or -1 when none is running.
                     */
                    private int timerId = -1;
                    /**
                     * Ticks since start. It drives the crawl of the marked frame and the cursor
                     * blink.
                     */
                    private int frame = 0;

                    /**
                     * Создает головоломку.
                     * @param imageIndex Индекс изображения в GameData.images для разрезки
                     * @param gridSize Размер поля в плитках
                     */
                    public SlidingPuzzle(int imageIndex, int gridSize) {
                                    super(null);
                                    this.gridSize = gridSize;
                                    this.imageIndex = imageIndex;
                                    // The bounds take the image's size at origin 0,0, and each
                                    // cell is one gridSize-th of that size in each direction.
                                    super.bounds = new Rect( 0, 0, GameData.images[imageIndex].getWidth(), GameData.images[imageIndex].getHeight() );
                                    this.state = 3;
                                    this.tiles = new int[this.gridSize][(this.gridSize)];
                                    // Starts solved, with cell i holding tile i; only start
                                    // shuffles.
                                    for (int i = 0; i < this.gridSize * this.gridSize; i++) this.tiles[i / this.gridSize][(i % this.gridSize)] = i;
                                    this.sprites = new GameSprite[GameData.imageData[118].length];
                                    for (int i = 0; i < this.sprites.length; i++) {
                                                    this.sprites[i] = new GameSprite((short)0, (short)0, 118, (byte)0);
                                                    // Sprite i is fixed to frame i, and layoutSprites
                                                    // only moves it.
                                                    this.sprites[i].setImageAndFrame((short)118, (short)i);
                                    }
                    }

                    public final void draw(Graphics g, Rect clipRect) {
                                    if (!this.active) return;
                                    // Clipping is the sprite's bounds, narrowed further by
                                    // clipRect when one is given.
                                    if (clipRect == null) g.setClip( this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight() );
                                    else {
                                                    g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
                                                    g.clipRect(clipRect.left, clipRect.top, clipRect.getWidth(), clipRect.getHeight());
                                    }
                                    g.setStrokeStyle(0);
                                    g.setColor(0xFF00);
                                    int px;
                                    int col;
                                    int row;
                                    for (row = 0; row < this.gridSize; row++) {
                                                    for (col = 0; col < this.gridSize; col++) {
                                                                    // Example: with gridSize 3 and 90x90 bounds, a cell
                                                                    // holding tile 5 copies the 30x30 region at source x
                                                                    // 60, y 30 (column 2, row 1) into its own position.
                                                                    // Integer division can leave a thin strip at the
                                                                    // right or bottom undrawn when the size doesn't
                                                                    // divide evenly.
                                                                    g.drawRegion(GameData.images[this.imageIndex],
                                                                                    (this.tiles[row][col] % this.gridSize) * this.bounds.getWidth() / this.gridSize,
                                                                                    (this.tiles[row][col] / this.gridSize) * this.bounds.getHeight() / this.gridSize,
                                                                                    this.bounds.getWidth() / this.gridSize,
                                                                                    this.bounds.getHeight() / this.gridSize,
                                                                                    0,
                                                                                    this.bounds.left + col * this.bounds.getWidth() / this.gridSize,
                                                                                    this.bounds.top + row * this.bounds.getHeight() / this.gridSize,

                                    Graphics.TOP | Graphics.LEFT);
                                                                    // Each cell gets an outline in the colour set above,
                                                                    // at the cell's size.
                                                                    g.drawRect(col * this.bounds.getWidth() / this.gridSize,
                                                                                                    row * this.bounds.getHeight() / this.gridSize,
                                                                                                    this.bounds.getWidth() / this.gridSize,
                                                                                                    this.bounds.getHeight() / this.gridSize);
                                                    }
                                    }
                                    // The marked cell gets a four-sided frame inset by one pixel,
                                    // drawn over the tiles and outlines.
                                    if (this.markedCell != -1) {
                                                    col = this.markedCell % this.gridSize;
                                                    row = this.markedCell / this.gridSize;

                                                    g.setColor(0xFFFFFF);
                                                    g.setStrokeStyle(1);
                                                    // px cycles from 0 to 5 with the tick count and
                                                    // shortens each side from its start. The top starts
                                                    // from the left, the right side from the top, the
                                                    // bottom from the right, and the left side from the
                                                    // bottom, so the frame seems to crawl round the cell
                                                    // as ticks arrive.
                                                    px = this.frame % 6;
                                                    g.drawLine(
                                                                                    col * this.bounds.getWidth() / this.gridSize + 1 + px,
                                                                                    row * this.bounds.getHeight() / this.gridSize + 1,
                                                                                    (col + 1) * this.bounds.getWidth() / this.gridSize - 1,
                                                                                    row * this.bounds.getHeight() / this.gridSize + 1);
                                                    g.drawLine(
                                                                                    (col + 1) * this.bounds.getWidth() / this.gridSize - 1,
                                                                                    row * this.bounds.getHeight() / this.gridSize + 1 + px,
                                                                                    (col + 1) * this.bounds.getWidth() / this.gridSize - 1,
                                                                                    (row + 1) * this.bounds.getHeight() / this.gridSize - 1);
                                                    g.drawLine(
                                                                                    (col + 1) * this.bounds.getWidth() / this.gridSize - 1 - px,
                                                                                    (row + 1) * this.bounds.getHeight() / this.gridSize - 1,
                                                                                    col * this.bounds.getWidth() / this.gridSize + 1,
                                                                                    (row + 1) * this.bounds.getHeight() / this.gridSize - 1);
                                                    g.drawLine(
                                                                                    col * this.bounds.getWidth() / this.gridSize + 1,
                                                                                    (row + 1) * this.bounds.getHeight() / this.gridSize - 1 - px,
                                                                                    col * this.bounds.getWidth() / this.gridSize + 1,
                                                                                    row * this.bounds.getHeight() / this.gridSize + 1);
                                    }
                                    // The arrows alternate between frames 0 to 3 and frames 4 to
                                    // 7, switching every two ticks (frame % 4 of 0 or 1 against 2
                                    // or 3). They are hidden once the puzzle is solved or stopped.
                                    if (this.cursor != -1 && this.state != 0) {
                                                    int start;
                                                    if (this.frame % 4 < 2) start = 0;
                                                    else start = 4;
                                                    // The current clip, already limited to the puzzle
                                                    // bounds and clipRect, is passed as the arrows' clip
                                                    // rectangle.
                                                    Rect iconRect = new Rect(g);
                                                    for (int i = start; i < start + 4; i++) {
                                                                    this.sprites[i].draw(g, iconRect);
                                                    }
                                    }
                    }

                    /**
                     * Меняет местами 2 плитки в головоломке.
                     * @param cell1 Индекс первой плитки
                     * @param cell2 Индекс второй плитки
                     */
                    private void swapCells(int cell1, int cell2) {
                                    // Cell indices are row-major: cell 7 in a 3x3 grid is row 2,
                                    // column 1.
                                    int temp = this.tiles[cell1 / this.gridSize][(cell1 % this.gridSize)];
                                    this.tiles[cell1 / this.gridSize][(cell1 % this.gridSize)] = this.tiles[cell2 / this.gridSize][(cell2 % this.gridSize)];
                                    this.tiles[cell2 / this.gridSize][(cell2 % this.gridSize)] = temp;
                                    // Every swap requests a repaint, so a shuffle issues one
                                    // request per swap.
                                    this.requestRepaint(ON_TOP);
                    }

                    /**
                     * Случайно перемешивает плитки.
                     */
                    private void shuffleTiles() {
                                    for (int i = 0; i < this.gridSize * this.gridSize; i++) {
                                                    // Makes gridSize squared swaps of random cell pairs.
                                                    // Each random value's low eight bits are reduced
                                                    // modulo the cell count. A pair may be the same
                                                    // cell, so the result can come out fully ordered;
                                                    // the first input in state 1 or 2 then ends the
                                                    // game.
                                                    this.swapCells((LcgRandom.next() & 0xFF) % (this.gridSize * this.gridSize), (LcgRandom.next() & 0xFF) % (this.gridSize * this.gridSize));
                                    }
                    }

                    public final void handleEvent(byte eventId) {
                                    // тик таймера анимации
                                    if ( eventId == 64 ) {
                                                    // A timer tick only advances the animation. It
                                                    // returns before the state switch, so it never moves
                                                    // the cursor or runs the solved check.
                                                    this.frame++;
                                                    this.requestRepaint(ON_TOP);
                                                    return;
                                    }
                                    else {
                                                    int cellX;
                                                    int cellY;
                                                    switch (this.state) {
                                                    case 1:
                                                    case 2:
                                                                    // Here cellX is the row (cursor / gridSize) and
                                                                    // cellY the column. Events 14 and 15 step the
                                                                    // column, and 12 and 13 step the row, each wrapping
                                                                    // at the edges. Example with gridSize 3: cursor 5 is
                                                                    // row 1, column 2, and event 15 wraps the column to
                                                                    // 0, giving cursor 3.
                                                                    cellX = this.cursor / this.gridSize;
                                                                    cellY = this.cursor % this.gridSize;
                                                                    switch (eventId) {
                                                                    case 14:
                                                                                    cellY--;
                                                                                    if (cellY < 0) cellY = this.gridSize - 1;
                                                                                    break;
                                                                    case 15:
                                                                                    cellY++;
                                                                                    if (cellY >= this.gridSize) cellY = 0;
                                                                                    break;
                                                                    case 12:
                                                                                    cellX--;
                                                                                    if (cellX < 0) cellX = this.gridSize - 1;
                                                                                    break;
                                                                    case 13:
                                                                                    cellX++;
                                                                                    if (cellX >= this.gridSize) cellX = 0;
                                                                                    break;
                                                                    case 66:
                                                                                    // The first confirmation marks the cursor cell. The
                                                                                    // second swaps the cursor cell with the marked one,
                                                                                    // even if they are the same cell, clears the mark
                                                                                    // and returns to state 1.
                                                                                    if (this.state == 1) {
                                                                                                    this.markedCell = this.cursor;
                                                                                                    this.state = 2;
                                                                                    }
                                                                                    else {
                                                                                                    this.state = 1;
                                                                                                    this.swapCells(this.cursor, this.markedCell);
                                                                                                    this.markedCell = -1;
                                                                                    }
                                                                                    break;
                                                                    default:
                                                                    }
                                                                    // The cursor is rebuilt for every input that reaches
                                                                    // here. For event 66 it is unchanged, and the arrows
                                                                    // are placed again in the same spot.
                                                                    this.cursor = cellX * this.gridSize + cellY;
                                                                    this.layoutSprites();
                                                                    // The check runs after moves as well as swaps.
                                                                    // isSolved sets state 0 itself, and stop clears the
                                                                    // cursor and the mark, so draw drops both the frame
                                                                    // and the arrows.
                                                                    if ( this.isSolved() ) {
                                                                                    this.stop();
                                                                                    this.state = 0;
                                                                    }
                                                    // States 1 and 2 fall through to an empty default.
                                                    // States 0 and 3 ignore input apart from the repaint
                                                    // below.
                                                    default:
                                    }
                                    this.requestRepaint(ON_TOP);
                                    }
                    }

                    /**
                     * Распределяет заранее загруженные стрелки в позиции выделенной ячейки.
                     */
                    private void layoutSprites() {
                                    // Unlike in handleEvent, cellX here is the column (cursor %
                                    // gridSize) and cellY the row.
                                    int cellX = this.cursor % this.gridSize;
                                    int cellY = this.cursor / this.gridSize;
                                    for (int i = 0; i < this.sprites.length; i++) {
                                                    // Index modulo 4 picks the edge. 0 sits centred on
                                                    // the cell's bottom edge, 1 one pixel in from the
                                                    // left edge and centred vertically, 2 centred one
                                                    // pixel below the top edge, and 3 against the right
                                                    // edge and centred vertically. Sprites 0 and 4, 1
                                                    // and 5, and so on share a place, and draw shows
                                                    // only one of each pair at a time.
                                                    switch (i % 4) {
                                                                    case 0:
                                                                                    this.sprites[i].bounds.setPosition(
                                                                                                    this.bounds.left + cellX * this.bounds.getWidth() / this.gridSize + (this.bounds.getWidth() / this.gridSize - this.sprites[i].bounds.getWidth()) / 2,
                                                                                                    this.bounds.top + (cellY + 1) * this.bounds.getHeight() / this.gridSize - this.sprites[i].bounds.getHeight() );
                                                                                    break;
                                                                    case 1:
                                                                                    this.sprites[i].bounds.setPosition(
                                                                                                    this.bounds.left + cellX * this.bounds.getWidth() / this.gridSize + 1,
                                                                                                    this.bounds.top + cellY * this.bounds.getHeight() / this.gridSize + (this.bounds.getHeight() / this.gridSize - this.sprites[i].bounds.getHeight()) / 2);
                                                                                    break;
                                                                    case 2:
                                                                                    this.sprites[i].bounds.setPosition(
                                                                                                    this.bounds.left + cellX * this.bounds.getWidth() / this.gridSize + (this.bounds.getWidth() / this.gridSize - this.sprites[i].bounds.getWidth()) / 2,
                                                                                                    this.bounds.top + cellY * this.bounds.getHeight() / this.gridSize + 1);
                                                                                    break;
                                                                    case 3:
                                                                                    this.sprites[i].bounds.setPosition(
                                                                                                    this.bounds.left + (cellX + 1) * this.bounds.getWidth() / this.gridSize - this.sprites[i].bounds.getWidth(),
                                                                                                    this.bounds.top + cellY * this.bounds.getHeight() / this.gridSize + (this.bounds.getHeight() / this.gridSize - this.sprites[i].bounds.getHeight()) / 2);
                                                                                    break;
                                                    }
                                    }
                    }

                    /**
                     * Регистрирует клавиши.
                     */
                    private void registerKeys() {
                                    // The four move ids, confirm id 66 and tick id 64 must match
                                    // the cases in handleEvent. unregisterKeys removes the same
                                    // six.
                                    KeyRegistry.addListener(this, (byte) 14);
                                    KeyRegistry.addListener(this, (byte) 15);
                                    KeyRegistry.addListener(this, (byte) 12);
                                    KeyRegistry.addListener(this, (byte) 13);
                                    KeyRegistry.addListener(this, (byte) 66);
                                    KeyRegistry.addListener(this, (byte) 64);
                    }

                    /**
                     * Удаляет события с кнопок.
                     */
                    private void unregisterKeys() {
                                    KeyRegistry.removeListener(this, (byte) 14);
                                    KeyRegistry.removeListener(this, (byte) 15);
                                    KeyRegistry.removeListener(this, (byte) 12);
                                    KeyRegistry.removeListener(this, (byte) 13);
                                    KeyRegistry.removeListener(this, (byte) 66);
                                    KeyRegistry.removeListener(this, (byte) 64);
                    }

                    /**
                     * Проверка решения головоломки.
                     * @return true - решено
                     * <br>false - еще не решено
                     */
                    private boolean isSolved() {
                                    // Compares each cell with its row-major index; one mismatch
                                    // means unsolved.
                                    for (int i = 0; i < this.gridSize * this.gridSize; i++) {
                                                    if (this.tiles[i / this.gridSize][(i % this.gridSize)] != i) return false;
                                    }
                                    // Sets state 0 as a side effect; handleEvent sets it again
                                    // after calling stop.
                                    this.state = 0;
                                    return true;
                    }

                    /**
                     * Запускает игру. Перемешивает плитки, настраивает таймеры.
                     */
                    public final void start() {
                                    // start can be called again: it reshuffles the current layout
                                    // and replaces any running timer instead of starting a second
                                    // one.
                                    this.shuffleTiles();
                                    if (this.timerId != -1) EventScheduler.stop(this.timerId);
                                    // 64 is the id handleEvent treats as the animation tick. The
                                    // handle is kept so stop and a later start can end this timer.
                                    this.timerId = EventScheduler.start(150, 64, true);
                                    EventScheduler.resume(this.timerId);
                                    this.frame = 0;
                                    // addListener skips sprites it already holds, so a repeated
                                    // start adds no duplicate listeners.
                                    this.registerKeys();
                                    this.state = 1;
                                    // The cursor starts on the top-left cell, and the arrows are
                                    // placed there before the first repaint.
                                    this.cursor = 0;
                                    this.layoutSprites();
                    }

                    private void stop() {
                                    // The -1 check means stop works when no timer is running.
                                    // Clearing the cursor and the mark stops draw from showing the
                                    // arrows or the frame.
                                    if (this.timerId != -1) {
                                                    EventScheduler.stop(this.timerId);
                                                    this.timerId = -1;
                                    }
                                    this.unregisterKeys();
                                    this.cursor = -1;
                                    this.markedCell = -1;
                    }
}
