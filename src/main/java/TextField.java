/*
 * An editable one-line text Sprite fed by multi-tap key input. A key cycles through its
 * characters, filtered by the inputMode bit flags, and the text is stored as bytes in a
 * fixed-capacity buffer with a length and an insertion cursor. setInputActive registers the
 * field's event ids with KeyRegistry and starts two EventScheduler timers, one for the blinking
 * cursor and one that confirms the pending character. handleEvent inserts a character on a first
 * press and replaces it on repeated presses of the same key; it also deletes, moves the cursor and
 * toggles capitals. The confirm event, deletions and cursor moves call refresh, so the next press
 * starts a new character. draw renders the bytes through BitmapFont, optionally centred, with a
 * two-pixel cursor bar.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Текстовое поле. Редактируемое поле.
 */
public final class TextField extends Sprite {

    /**
     * Байты для текстового поля.
     */
    private byte[] text;
    /**
     * Индекс текущего шрифта.
     */
    public byte fontId;
    /**
     * Тип выравнивания текста.
     */
    public byte alignment;
    /**
     * Включен ли ввод с клавиатуры.
     * true - поле принимает ввод
     * false - ввод выключен
     */
    public boolean inputActive = false;

    /**
     * Видно ли курсор.
     */
    public boolean showCursor = true;
    /**
     * Длина текста.
     */
    public int length;
    /**
     * Разрешение ввода.<br>
     * 0x1 - Английский
     * 0x2 - Цифры
     * <br>0x4 - Пробел
     * 0x8 - Точка
     * <br>0x10 - Верхний регистр
     */
    private int inputMode = 1;
    /**
     * Последняя нажатая клавиша.
     */
    private int lastKey = -1;
    /**
     * Индекс нажатой клавиши.
     */
    private int keyIndex = -1;
    /**
     * Список символов, доступных для клавиши.
     */
    private String pending = "";
    /**
     * Видно ли сейчас значок курсора.
     */
    private boolean cursorVisible = true;
    /**
     * Индекс курсора в тексте.
     */
    public int cursor = 0;
    /**
     * Строка с символами, доступными для клавиши.
     */
    private static final String[] KEY_LABELS = {
                    "1",
                    "abc2",
                    "def3",
                    "ghi4",
                    "jkl5",
                    "mno6",
                    "pqrs7",
                    "tuv8",
                    "wxyz9",
                    "*",
                    " .0",
                    "#"
    };
    /**
     * Таймер моргания курсора (частота мигания).
     */
    public int cursorTimer = -1;
    /**
     * Таймер подтверждения набранного символа.
     */
    public int confirmTimer = -1;
    /**
     * Индекс текущего символа в списке символов клавиши.
     */
    private int cycleIndex = 0;
    /**
     * Нет незавершенного символа: следующее нажатие начинает новый символ.
     */
    private boolean firstPress = true;
    /**
     * Включен/выключен большой регистр.
     */
    private boolean shiftOn = false;

    /**
     * Создает текстовое поле.
     * @param bounds Прямоугольник, занимаемый текстовым полем
     * @param fontId Индекс шрифта
     * @param maxLength Максимальная длина текстового поля
     * @param inputMode Какой режим ввода используется - цифры, англ. буквы и т.п.
     * @param showCursor Показывать ли курсов и моргание курсора
     * @param alignment Выравнивание текстового поля - по центру или слева
     */
    public TextField(Rect bounds, byte fontId, int maxLength, int inputMode, boolean showCursor, byte alignment) {
                    // The buffer capacity is maxLength for the life of the field, and input stays
                    // off until setInputActive(true).
                    super(bounds);
                    this.inputMode = inputMode;
                    this.showCursor = showCursor;
                    this.length = 0;
                    this.fontId = fontId;
                    this.text = new byte[maxLength];
                    this.alignment = alignment;
                    this.depth = 6;
    }

    /**
     * Регистрирует клавиши текстового поля.
     */
    private void registerKeys() {
                    // Event ids 0 to 9 reach the multi-tap branch of handleEvent; 19, 14 and 15
                    // delete and move, 79 toggles capitals, and 48 and 49 are the timer events.
                    // unregisterKeys must remove exactly this set.
                    for ( int i = 0; i <= 9; i++) {
                                    KeyRegistry.addListener(this, (byte)i);
                    }
                    KeyRegistry.addListener(this, (byte) 19);
                    KeyRegistry.addListener(this, (byte) 14);
                    KeyRegistry.addListener(this, (byte) 15);
                    KeyRegistry.addListener(this, (byte) 49);
                    KeyRegistry.addListener(this, (byte) 79);
                    KeyRegistry.addListener(this, (byte) 48);
    }

    /**
     * Аннулирует клавиши текстового поля.
     */
    private void unregisterKeys() {
                    for ( int i = 0; i <= 9; i++) {
                                    KeyRegistry.removeListener(this, (byte)i);
                    }
                    KeyRegistry.removeListener(this, (byte) 19);
                    KeyRegistry.removeListener(this, (byte) 14);
                    KeyRegistry.removeListener(this, (byte) 15);
                    KeyRegistry.removeListener(this, (byte) 49);
                    KeyRegistry.removeListener(this, (byte) 79);
                    KeyRegistry.removeListener(this, (byte) 48);
    }

    /**
     * Возвращает последовательность текста текущего поля.
     * @return Массив байтов
     */
    public final byte[] getText() {
                    // Returns a copy trimmed to length, so the spare capacity is not part of the
                    // result. An empty field gives a zero-length array.
                    byte[] result = new byte[this.length];
                    if (length > 0) System.arraycopy(this.text, 0, result, 0, length);
                    return result;
    }

    public final void draw(Graphics g, Rect clipRect) {
                    if (!this.active) return;
                    if (clipRect == null) g.setClip( this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight() );
                    else {
                                    g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
                                    g.clipRect(clipRect.left, clipRect.top, clipRect.getWidth(), clipRect.getHeight());
                    }
                    int xDraw = this.bounds.left;
                    // Alignment 1 centres the text. Example: bounds 100 wide and text 40 wide
                    // start the drawing 30 pixels in.
                    if (this.alignment == 1) {
                                    int textWidth = BitmapFont.textWidthRange(this.text, 0, this.length, this.fontId);
                                    xDraw += (this.bounds.getWidth() - textWidth) >> 1;
                    }
                    // The cursor x is the width of the text before the cursor, so the bar falls
                    // between characters.
                    int curPos = xDraw + BitmapFont.textWidthRange(this.text, 0, this.cursor, this.fontId);

                    int fontHeight = BitmapFont.fontHeight(this.fontId);
                    // The text is centred vertically, while the cursor bar below starts at
                    // bounds.top and is one font height tall.
                    int yDraw = ( (this.bounds.getHeight() - fontHeight) >> 1 );
                    BitmapFont.drawTextRange(this.text, 0, this.length, xDraw, this.bounds.top + yDraw, g, this.fontId);
                    if (this.cursorVisible && this.showCursor) {
                                    g.setColor(0xFFFFFF);
                                    g.fillRect(curPos, this.bounds.top, 2, BitmapFont.fontHeight(this.fontId));
                    }
                    // Drawing clears the dirty flag that edits set.
                    this.dirty = false;
    }

    /**
     * Вычисляет индекс нажатой сейчас клавиши.
     * @return Возвращает -1, если не найдена
     */
    private int findKeyIndex() {
                    // Reads KeyRegistry's held-key bits, not the event id. Key codes 1 to 9 map to
                    // labels 0 to 8, code 0 maps to label 10, and codes 10 and 11 give -1. When
                    // several keys are held, the first one in the order checked wins.
                    this.keyIndex = -1;
                    if (KeyRegistry.isKeyDown(1)) this.keyIndex = 0;
                    else if (KeyRegistry.isKeyDown(2)) this.keyIndex = 1;
                    else if (KeyRegistry.isKeyDown(3)) this.keyIndex = 2;
                    else if (KeyRegistry.isKeyDown(4)) this.keyIndex = 3;
                    else if (KeyRegistry.isKeyDown(5)) this.keyIndex = 4;
                    else if (KeyRegistry.isKeyDown(6)) this.keyIndex = 5;
                    else if (KeyRegistry.isKeyDown(7)) this.keyIndex = 6;
                    else if (KeyRegistry.isKeyDown(8)) this.keyIndex = 7;
                    else if (KeyRegistry.isKeyDown(9)) this.keyIndex = 8;
                    else if (KeyRegistry.isKeyDown(10)) this.keyIndex = -1;
                    else if (KeyRegistry.isKeyDown(0)) this.keyIndex = 10;
                    else if (KeyRegistry.isKeyDown(11)) this.keyIndex = -1;
                    if (this.keyIndex >= KEY_LABELS.length) this.keyIndex = -1;
                    return this.keyIndex;
    }

    /**
     * Возвращает набор символов для заданного индекса
     * @param keyIndex индекс нажатой клавиши
     * @return Строка со всеми доступными символами
     */
    private String keyChars(int keyIndex) {
                    // Builds the characters that inputMode allows, in label order. Example: label
                    // "abc2" gives "abc2" under mode 0x3 and "ABC" under 0x10. Under 0x11 it gives
                    // "aAbBcC", because each letter is added once for each flag it matches.
                    String result = "";
                    if (keyIndex == -1) return "";
                    int count = KEY_LABELS[keyIndex].length();
                    if (count == 0) return "";
                    char c;
                    for (int i = 0; i < count; i++) {
                                    c = KEY_LABELS[keyIndex].charAt(i);
                                    if ( (this.inputMode & 0x1) != 0 && c >= 'a' && c <= 'z') result += c;
                                    if (c == ' ' && (this.inputMode & 0x4) != 0) result += c;
                                    if ( (this.inputMode & 0x2) != 0 && c >= '0' && c <= '9') result += c;
                                    if ( (this.inputMode & 0x8) != 0 && c == '.') result += c;
                                    if ( (this.inputMode & 0x10) != 0 && c >= 'a' && c <= 'z') result += (char)(c - 32);   // uppercase
                    }
                    return result;
    }

    /**
     * Освобождает ресурсы текстового поля.
     */
    private void releaseTimers() {
                    // Stopping the timers and resetting both handles to -1 lets setInputActive
                    // create fresh timers the next time it enables input.
                    if (this.confirmTimer >= 0) {
                                    EventScheduler.stop(this.confirmTimer);
                                    this.confirmTimer = -1;
                    }
                    if (this.cursorTimer >= 0) {
                                    EventScheduler.stop(this.cursorTimer);
                                    this.cursorTimer = -1;
                    }
    }

    private void refresh() {
                    // Ends the current multi-tap character. With firstPress true and lastKey -1,
                    // the next press inserts a new character instead of changing the last one. The
                    // cursor is shown, and the confirm timer is restarted.
                    this.firstPress = true;
                    this.lastKey = -1;
                    this.keyIndex = -1;
                    this.cursorVisible = true;
                    EventScheduler.setPaused(this.cursorTimer, true);
                    EventScheduler.restart(this.confirmTimer);
                    this.requestRepaint(ON_TOP);
    }

    public final void handleEvent(byte eventId) {
                    // While input is off, every event only hides the cursor and clears dirty.
                    if (!this.inputActive) {
                                    this.cursorVisible = false;
                                    this.dirty = false;
                                    return;
                    }
                    // переключение регистра
                    if (eventId == 79 && (this.inputMode & 0x10) == 0) {
                                    this.shiftOn = !this.shiftOn;
                    }
                    // тик таймера мигания курсора
                    if (eventId == 48) {
                                    // Each blink tick flips the cursor's visibility.
                                    this.cursorVisible = !this.cursorVisible;
                                    this.requestRepaint(ON_TOP);
                    }
                    // таймер подтверждения символа
                    else if (eventId == 49) {
                                    this.refresh();
                    }
                    // удаление символа перед курсором
                    else if (eventId == 19) {
                                    // Removes the character before the cursor by shifting the tail
                                    // left. Example: "abc" with cursor 2 becomes "ac", with cursor
                                    // 1 and length 2. At cursor 0 nothing is removed, but refresh
                                    // still confirms any pending character.
                                    this.dirty = true;
                                    if (this.cursor > 0) {
                                                    for ( int i = this.cursor; i != this.length; i++) {
                                                                    this.text[(i - 1)] = this.text[i];
                                                    }
                                                    this.cursor--;
                                                    this.length--;
                                                    this.refresh();
                                    }
                                    else this.refresh();
                    } else if (eventId == 14) {
                                    // Moving left is ignored at the start of the text, and also
                                    // whenever the text has at most one character.
                                    if (this.cursor == 0) return;
                                    if (this.length <= 1) return;
                                    this.cursor--;
                                    this.refresh();
                    } else if (eventId == 15) {
                                    // Moving right stops at length, one place past the last
                                    // character.
                                    if (this.cursor == this.length) return;
                                    this.cursor++;
                                    this.refresh();
                    } else {
                                    // Any other event is resolved from the held keys, not from its
                                    // id. If no watched key is held, nothing changes.
                                    this.keyIndex = this.findKeyIndex();
                                    if (this.keyIndex == -1) return;
                                    // Same key again: if the key has several choices and the last
                                    // character is still open, that character is replaced by the
                                    // next choice, wrapping round. After refresh, cycleIndex is
                                    // reset and a new character is inserted. A key with one
                                    // choice, or one pressed at cursor 0, also falls through to
                                    // insertion.
                                    if (this.keyIndex == this.lastKey) {
                                                    if (this.pending.length() > 1) {
                                                                    if (this.firstPress) {
                                                                                    this.cycleIndex = 0;
                                                                    } else if (this.cursor > 0) {
                                                                                    // повторное нажатие заменяет последний символ следующим из списка
                                                                                    this.cycleIndex = (this.cycleIndex + 1) % this.pending.length();
                                                                                    // The first character of the text is never a space.
                                                                                    if (this.cursor == 1 && this.pending.charAt(this.cycleIndex) == ' ') this.cycleIndex = (this.cycleIndex + 1) % this.pending.length();
                                                                                    char ch = this.pending.charAt(this.cycleIndex);
                                                                                    // Shift capitalises letters only when mode 0x10 is
                                                                                    // off. Subtracting 32 maps a to z onto A to Z in
                                                                                    // ASCII.
                                                                                    if (this.shiftOn && ch >= 'a' && ch <= 'z' && (this.inputMode & 0x10) == 0) ch += -32;
                                                                                    BitmapFont.writeChar( this.text, ch, this.cursor - 1 );
                                                                                    this.cursorVisible = false;
                                                                                    // Each cycle restarts the confirm timer, whose event
                                                                                    // 49 would otherwise end the cycle through refresh.
                                                                                    EventScheduler.restart(this.confirmTimer);
                                                                                    this.requestRepaint(ON_TOP);
                                                                                    return;
                                                                    }
                                                    }
                                    } else {
                                                    // A full buffer ignores a new key unless its
                                                    // capacity is one. In that case the existing
                                                    // character is removed first, so the new one
                                                    // replaces it.
                                                    if (this.length == this.text.length) {
                                                                    if (this.text.length != 1) return;
                                                                    this.dirty = true;
                                                                    for (int i = this.cursor; i != this.length; i++) {
                                                                                    this.text[(i - 1)] = this.text[i];
                                                                    }
                                                                    this.cursor--;
                                                                    this.length--;
                                                    }
                                                    // Switching keys reloads the allowed characters and
                                                    // resets the cycle to the key's first choice.
                                                    this.pending = this.keyChars(this.keyIndex);
                                                    this.lastKey = this.keyIndex;
                                                    this.cycleIndex = 0;
                                    }
                                    // Insertion needs free capacity and at least one allowed
                                    // character, so a key whose characters are all filtered out
                                    // does nothing.
                                    if (this.length < this.text.length && this.pending.length() > 0) {
                                                    byte[] newText = new byte[this.text.length];
                                                    // The buffer is rebuilt from three parts: the head
                                                    // up to the cursor, the new byte, then the old tail
                                                    // moved right by one. Example: capacity 5 and "ab"
                                                    // with cursor 1 becomes "aXb". The old last slot is
                                                    // dropped, which loses nothing because length was
                                                    // below capacity.
                                                    System.arraycopy(this.text, 0, newText, 0, this.cursor);
                                                    char ch = this.pending.charAt(0);
                                                    if (this.shiftOn && ch >= 'a' && ch <= 'z' && (this.inputMode & 0x10) == 0) ch += -32;
                                                    // A space is never inserted at the start of the
                                                    // text: the key's next character is, if it has one.
                                                    if (ch == ' ' && this.cursor == 0) {
                                                                    // A key whose only choice is a space inserts nothing
                                                                    // at the start. Otherwise cycleIndex becomes 1, so
                                                                    // later cycling continues from the character that
                                                                    // was actually used.
                                                                    if (this.pending.length() == 1) return;
                                                                    ch = this.pending.charAt(this.cycleIndex = 1);
                                                    }
                                                    BitmapFont.writeChar(newText, ch, this.cursor);
                                                    System.arraycopy( this.text, this.cursor, newText, this.cursor + 1, this.text.length - (this.cursor + 1) );
                                                    this.length += 1;
                                                    this.text = newText;
                                                    EventScheduler.setPaused(this.confirmTimer, true);
                                                    // Clearing firstPress leaves the new character open,
                                                    // so a repeat press can change it until refresh
                                                    // runs.
                                                    this.firstPress = false;
                                                    EventScheduler.setPaused(this.cursorTimer, true);
                                                    this.cursorVisible = false;
                                                    // The cursor moves past the new character, which is
                                                    // why cycling rewrites cursor - 1.
                                                    this.cursor += 1;
                                                    this.requestRepaint(ON_TOP);
                                    }
                    }
    }

    /**
     * Включает или выключает ввод в поле.
     * @param activity Включить ли ввод
     */
    public final void setInputActive(boolean activity) {
                    this.inputActive = activity;
                    // Enabling registers the keys, shows the cursor and creates each timer only if
                    // it doesn't exist yet, then resumes both. The blink timer posts event 48 and
                    // the confirm timer event 49, the ids handleEvent uses for blinking and for
                    // confirming a character.
                    if (activity) {
                                    this.registerKeys();
                                    this.cursorVisible = true;
                                    if (this.cursorTimer < 0) this.cursorTimer = EventScheduler.start(512, 48, true);
                                    if (this.confirmTimer < 0) this.confirmTimer = EventScheduler.start(1000, 49, false);
                                    EventScheduler.resume(this.cursorTimer);
                                    EventScheduler.resume(this.confirmTimer);
                    } else {
                                    // Disabling removes the listeners and stops both timers, so a
                                    // later enable starts with new ones.
                                    this.cursorVisible = false;
                                    this.unregisterKeys();
                                    this.releaseTimers();
                    }
                    this.requestRepaint(ON_TOP);
    }
}
