import javax.microedition.lcdui.Graphics;

/**
 * Прямоугольник на экране для графических операций.
 */
public final class Rect {
    /**
     * right and bottom are exclusive edges, so width is right-left and height is bottom-top.
     */
    public int top;
    public int left;
    public int bottom;
    public int right;

    public Rect(int left, int top, int right, int bottom) {
                    this.top = top;
                    this.left = left;
                    this.bottom = bottom;
                    this.right = right;
    }

    public Rect(Rect rect) {
                    this.top = rect.top;
                    this.left = rect.left;
                    this.bottom = rect.bottom;
                    this.right = rect.right;
    }

    /**
     * Создает прямоугольник по области отсечения в контексте.
     * @param g Контекст
     */
    public Rect(Graphics g) {
                    // The clip becomes exclusive edges: a clip at x 10 with width 20 gives left 10
                    // and right 30.
                    this.left = g.getClipX();
                    this.right = this.left + g.getClipWidth();
                    this.top = g.getClipY();
                    this.bottom = this.top + g.getClipHeight();
    }

    /**
     * Смещает прямоугольник на заданное значение.
     * @param dx Количество пикселей, на которое горизонтально смещается прямоугольник
     * @param dy Количество пикселей, на которое вертикально смещается прямоугольник
     */
    public final void move(int dx, int dy) {
                    // Both edges shift together, so the size never changes.
                    if (dx != 0) {
                                    this.left += dx;
                                    this.right += dx;
                    }
                    if (dy != 0) {
                                    this.bottom += dy;
                                    this.top += dy;
                    }
    }

    /**
     * Смещает прямоугольник в точку.
     * @param x Новая координата x левого верхнего угла
     * @param y Новая координата y левого верхнего угла
     */
    public final void setPosition(int x, int y) {
                    // right and bottom are shifted by the old origin before left and top are
                    // overwritten. This keeps the size: left 5, right 15 moved to x 20 gives right
                    // 30.
                    this.right += x - this.left;
                    this.bottom += y - this.top;
                    this.left = x;
                    this.top = y;
    }

    /**
     * Изменяет параметры размера прямоугольника.
     * @param width Новое значение ширины. Если поставить отрицательное, то останется прежнее
     * @param height Новое значение высоты. Если поставить отрицательное, то останется прежнее
     */
    public final void setSize(int width, int height) {
                    // A negative value keeps that dimension. Zero gives an empty rectangle.
                    if (width >= 0) this.right = this.left + width;
                    if (height >= 0) this.bottom = this.top + height;
    }

    /**
     * Увеличивает прямоугольник на заданное значение (относительное к центру)
     * @param dx Значение по оси x
     * @param dy Значение по оси y
     * @return Этот же прямоугольник
     */
    public final Rect inflate(int dx, int dy) {
                    // Each side moves by the amount given, so the width grows by 2*dx. Negative
                    // values shrink the rectangle.
                    this.left -= dx; this.right += dx; this.top -= dy; this.bottom += dy;
                    return this;
    }

    /**
     * Вычисляет значение ширины (внешнее).
     * @return Значение ширины
     */
    public final int getWidth() {
                    return this.right - this.left;
    }

    /**
     * Вычисляет значение высоты (внешнее).
     * @return Значение высоты
     */
    public final int getHeight() {
                    return this.bottom - this.top;
    }

    /**
     * Устанавливает значния координат левого верхнего и правого нижнего углов.
     * @param rect Прямоугольник, от которого берутся все значения.
     */
    public final void setFrom(Rect rect) {
                    this.left = rect.left;
                    this.top = rect.top;
                    this.right = rect.right;
                    this.bottom = rect.bottom;
    }

    /**
     * Проверяет пересечение прямоугольников.
     * @param rect Прямоугольник для проверки
     * @return Результат проверки
     */
    public final boolean intersects(Rect rect) {
                    // Because the edges are exclusive, rectangles that only touch do not
                    // intersect: (0,0,10,10) and (10,0,20,10) return false.
                    if (this.bottom <= rect.top) return false;
                    if (this.top >= rect.bottom) return false;
                    if (this.right <= rect.left) return false;
                    if (this.left >= rect.right) return false;
                    return true;
    }

    /**
     * Проверяет пересечение прямоугольников.
     * @param left Координата левого верхнего угла по оси x
     * @param top Координата левого верхнего угла по оси y
     * @param right Координата нижнего правого угла по оси x
     * @param bottom Координата нижнего правого угла по оси y
     * @return Результат проверки
     */
    public final boolean overlaps(int left, int top, int right, int bottom) {
                    // Same exclusive-edge rule as intersects, with the other rectangle given as
                    // four coordinates.
                    if (this.bottom <= top) return false;
                    if (this.top >= bottom) return false;
                    if (this.right <= left) return false;
                    if (this.left >= right) return false;
                    return true;
    }

    /**
     * Устанавливает этот прямоугольник границей отсечения текущего контекста рисования.
     * @param g Контекст
     */
    public final void clipTo(Graphics g) {
                    // The clip is reset to the full 240x304 area first, because clipRect can only
                    // narrow the existing clip. Without the reset, an earlier clip would leak into
                    // this one.
                    g.setClip(0, 0, 240, 304);
                    g.clipRect(this.left, this.top, this.getWidth(), this.getHeight());
    }

    /**
     * Центрирует этот прямоугольник по горизонтали относительно заданного.
     * @param rect Относительно какого прямоугольника будет происходить центрирование
     * @param relX Относительно точки или относительно заданного прямоугольника
     */
    public final void centerHorizontally(Rect rect, boolean relX) {
                    int wr = rect.right - rect.left;
                    int w = this.right - this.left;
                    // With relX true the result is relative to rect's own origin, for coordinates
                    // inside it. Example: rect width 100, own width 40 gives left 30, plus
                    // rect.left when relX is false. An odd difference rounds toward zero.
                    this.left = (relX ? 0 : rect.left) + (wr - w) / 2;
                    this.right = this.left + w;
    }

    /**
     * Центрирует этот прямоугольник по вертикали относительно заданного.
     * @param rect Относительно какого прямоугольника будет происходить центрирование
     * @param relY Относительно точки или относительно заданного прямоугольника
     */
    public final void centerVertically(Rect rect, boolean relY) {
                    int hr = rect.bottom - rect.top;
                    int h = this.bottom - this.top;
                    // Same rule as the horizontal case, applied to the height.
                    this.top = (relY ? 0 : rect.top) + (hr - h) / 2;
                    this.bottom = this.top + h;
    }

    /**
     * Центрирует этот прямоугольник относительно заданного.
     * @param rect Относительно какого прямоугольника будет происходить центрирование
     * @param relXY Относительно точки или относительно заданного прямоугольника
     */
    public final void center(Rect rect, boolean relXY) {
                    // Both axes use the same relXY mode.
                    this.centerHorizontally(rect, relXY);
                    this.centerVertically(rect, relXY);
    }
}
