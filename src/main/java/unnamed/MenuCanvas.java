package unnamed;

import com.bradetro.j2me.pluto.PlutoMidlet;
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends BaseCanvas
implements Runnable {
    public PlutoMidlet midlet = null;
    public RepeatingTask ticker = null;
    public Display display = null;
    public int introFrames = 0;
    public int transitionFrames = 0;
    public int transitionLength = 0;
    public int scrollOffset;
    public long blinkTime;
    public int listOffset;
    public int firstVisible;
    public int mode;
    public int kind;
    public int visibleRows;
    public String title;
    public String leftLabel;
    public String rightLabel;
    public Image[] icons;
    public String[] items;
    public boolean[] enabled;
    public int selected;
    public int listTop;
    public String[][] columns;
    public Object[][] pages;
    public int[][] pageAligns;
    public int[][] pageTransforms;
    public int pageIndex;
    public boolean overflow;
    public String subtitle;
    public char[] chars;
    public long holdStart;
    public int cursorHold;
    public int holdStep;
    public int cursor;
    public String[] leftLabels = new String[2];
    public String[] rightLabels = new String[2];
    public Image[] backgroundFrames;
    public static final int scrollSpeed = 24;
    public static final int ROW_HEIGHT = 18;
    private Image moreIcon;
    private Image upIcon;
    private Image leftIcon;
    private Image rightIcon;
    private Image moreDisabledIcon;
    public static Image ratingIcon0;
    public static Image ratingIcon1;
    public static Image ratingIcon2;
    public static Image ratingIcon3;
    public static Font titleFont;
    public static Font selectFont;
    public static Font itemFont;
    public CommandListener listener;
    public Command pendingCommand;
    
    public Command selectCommand = new Command("SELECT",Command.OK,1);

   
    public Command backCommand = new Command("BACK",Command.BACK,1);

   
    public boolean intro;
    public boolean leaving;
    public boolean blink;
    public long timeoutTime;
    public Displayable nextScreen;

    public MenuCanvas(PlutoMidlet plutoMidlet, Display display) {
        super(plutoMidlet);
        this.midlet = plutoMidlet;
        this.display = display;
        this.intro = true;
        this.listener = plutoMidlet;
        this.timeoutTime = -1L;
        this.loadImages();
    }

    public void showMenu(String[] items, String subtitle, Image[] icons, int kind, String rightLabel, String leftLabel, String title, int mode) {
        this.items = items;
        this.selected = 0;
        this.enabled = null;
        this.columns = null;

        this.kind = kind;
        this.mode = mode;

        this.icons = icons;
        int paintHeight = 0;

        if(icons != null) {
            paintHeight += icons[0].getHeight() + 4;
        }
        this.subtitle = subtitle;
    
        if(subtitle != null) {
            paintHeight += drawWrappedText(null, subtitle, 0, 0, 160, 81, itemFont, 0, 0, 0, 10, 0);
            paintHeight += 4;
        }


        this.visibleRows = 4 - (paintHeight + 9) / ROW_HEIGHT;
        this.title = title;
        this.rightLabel =  ellipsize(rightLabel, selectFont);
        this.leftLabel =  ellipsize(leftLabel, selectFont);
        this.firstVisible = 0;
        this.listOffset = 0;
        this.scrollOffset = -48;
        this.introFrames = 1;
        this.transitionFrames = 1;
        this.transitionLength = 1;
        this.intro = true;
        this.leaving = false;
        this.listTop = 114 + paintHeight;
        this.timeoutTime = -1L;
        this.restartTimer();

        
    }

    public void showTimedPages(Object[][] pages, int[][] aligns, int kind, String rightLabel, String leftLabel, String title, long timeout) {
        this.showPages(pages, aligns, kind, rightLabel, leftLabel, title);
        this.timeoutTime = timeout;
    }

    public void showPages(Object[][] pagedContent, int[][] pageLayouts, int kind, String rightLabel, String leftLabel, String title) {
        this.kind = kind;
        this.mode = 3;
        this.pages = pagedContent;
        this.pageAligns = pageLayouts;
        this.pageIndex = 0;
        this.title = title;
        this.leftLabel = ellipsize(leftLabel, selectFont);
        this.rightLabel = ellipsize(rightLabel, selectFont);
        this.listOffset = 0;
        this.intro = false;
        this.leaving = false;
        this.transitionFrames = 0;
        this.introFrames = 0;
        this.timeoutTime = -1L;
        this.restartTimer();
    }

    public void loadImages() {
        if(this.moreIcon == null) {
           

            try {
                byte[] buffer = new byte[8192];

                this.backgroundFrames = new Image[6];
                ResourceArchive res = new ResourceArchive("/res/menu_res.dat");

    
                for (int i = 0; i < 6; i++) {
                    int size = res.readInto(buffer);
                    this.backgroundFrames[i] = Image.createImage(buffer, 0, size);
                }

                this.moreIcon = Image.createImage(buffer, 0, res.readInto(buffer));
                this.upIcon = Image.createImage(buffer, 0, res.readInto(buffer));
                this.leftIcon = Image.createImage(buffer, 0, res.readInto(buffer));
                this.rightIcon = Image.createImage(buffer, 0, res.readInto(buffer));
                this.moreDisabledIcon = Image.createImage(buffer, 0, res.readInto(buffer));
                ratingIcon0 = Image.createImage(buffer, 0, res.readInto(buffer));
                ratingIcon1 = Image.createImage(buffer, 0, res.readInto(buffer));
                ratingIcon2 = Image.createImage(buffer, 0, res.readInto(buffer));
                ratingIcon3 = Image.createImage(buffer, 0, res.readInto(buffer));
                res.close();
                res = null;
                buffer = null;
                System.gc();

            } catch (Throwable e) {}
        }
    }

    public static void clearStaticImages() {
        ratingIcon0 = null;
        ratingIcon1 = null;
        ratingIcon2 = null;
        ratingIcon3 = null;
    }

    public void releaseImages() {
        for (int i = 0; i < 6; i++) {
            this.backgroundFrames[i] = null;
        }
        this.backgroundFrames = null;
        this.moreIcon = null;
        this.upIcon = null;
        this.moreDisabledIcon = null;
        this.leftIcon = null;
        this.rightIcon = null;
        clearStaticImages();
    }

    public void applyEnabled(boolean[] enabled) {
        this.enabled = enabled;
        this.skipDisabled(false);
        this.scrollToSelected(false);
    }

    public void paint(Graphics graphics) {
        if (this.moreIcon == null) {
            return;
        }

        if (this.backgroundFrames != null) {
            this.drawBackground(graphics);
        }
    
        graphics.setColor(0);
        graphics.drawString(this.title, 89, 90, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xc0c0c0);
        graphics.drawString(this.title, 88, 89, Graphics.TOP | Graphics.HCENTER);

       
        if(!this.intro && !this.leaving) 
        {
            if(this.leftLabel != null) 
            {

                graphics.setFont(selectFont);
                graphics.setColor(0x777777);
                graphics.drawString(this.leftLabel, 3, 207, Graphics.BOTTOM | Graphics.LEFT);
                if(this.enabled != null && !this.enabled[this.selected]) {
                    graphics.setColor(0x777777);
                } else {
                    graphics.setColor(0xffffff);
                }
                graphics.drawString(this.leftLabel, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
            }
            if(this.rightLabel != null) 
            {
                graphics.setFont(selectFont);
                graphics.setColor(0x777777);
                graphics.drawString(this.rightLabel, 175, 207, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(0xffffff);
                graphics.drawString(this.rightLabel, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
            }

            if(this.mode == 3) {
                this.drawPage(graphics, this.pageIndex);
            } else if(this.mode == 4) {
                this.drawCharEntry(graphics);
            } else {
                this.drawList(graphics);
            }
        } else if(this.intro) {
            this.drawItems(graphics, this.introFrames);
            if(this.introFrames <= 0) {
                this.intro = false;
            }
        } else {
            this.drawIntro(graphics, this.transitionFrames);
        }
    }

    public void drawBackground(Graphics graphics) {
        graphics.setColor(0xeeeeee);
        graphics.fillRect(0, 0, 176, 208);
        int stripHeight = 35;
        for (int i = 0; i < 6; i++) {
            graphics.drawImage(this.backgroundFrames[i], 0, stripHeight * i, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawRow(Graphics graphics, int row, boolean selected) {
        int y = this.listTop + row * ROW_HEIGHT + this.listOffset;
        graphics.setFont(itemFont);
        if(this.mode != 0 && this.mode != 2) {
            if(!this.intro && !this.leaving) {
                graphics.setColor(0);
                graphics.drawString(this.columns[0][row], 23, y + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(this.columns[1][row], 51, y + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(this.columns[2][row], 173, y + 1, Graphics.TOP | Graphics.RIGHT);
            }
            graphics.setColor(0xf04923);
            if(!selected && this.enabled != null && !this.enabled[row]) {
                graphics.setColor(0x777777);
            }
            graphics.drawString(this.columns[0][row], 22, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.columns[2][row], 172, y, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(this.columns[1][row], 50, y, Graphics.TOP | Graphics.LEFT);
        } else {
            if(!this.intro && !this.leaving) {
                graphics.setColor(0);
                graphics.drawString(this.items[row], 89, y + 1, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.setColor(0xf04923);
            if(!selected && this.enabled != null && !this.enabled[row]) {
                graphics.setColor(0x777777);
            }
            graphics.drawString(this.items[row], 88, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void drawSelectedRow(Graphics graphics, int row) {
        int y = this.listTop + row * ROW_HEIGHT + this.listOffset;
        graphics.setFont(itemFont);
        if(this.mode == 1) {
            if(this.leftLabel == null) {
                this.drawRow(graphics, row, false);
                return;
            }
            if(!this.intro && !this.leaving) {
                graphics.setColor(0);
                graphics.drawString(this.columns[0][row], 23, y + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(this.columns[1][row], 51, y + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(this.columns[2][row], 173, y + 1, Graphics.TOP | Graphics.RIGHT);
            }
            if(this.enabled != null && !this.enabled[row]) {
                graphics.setColor(0x777777);
            } else {
                graphics.setColor(0xffff00);
            }
            graphics.drawString(this.columns[0][row], 22, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.columns[2][row], 172, y, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(this.columns[1][row], 50, y, Graphics.TOP | Graphics.LEFT);
        } else {
            if(!this.intro && !this.leaving) {
                graphics.setColor(0);
                graphics.drawString(this.items[row], 89, y + 1, Graphics.TOP | Graphics.HCENTER);
            }
            if(this.enabled != null && !this.enabled[row]) {
                graphics.setColor(0x777777);
            } else {
                graphics.setColor(0xffff00);
            }
            graphics.drawString(this.items[row], 88, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void drawItems(Graphics graphics, int n) {
        graphics.setFont(itemFont);
        if(this.icons != null) {
            graphics.drawImage(this.icons[this.selected], 88, 114, Graphics.TOP | Graphics.HCENTER);
        }
        if(this.subtitle != null) {
            int y = 114;
            if(this.icons != null) {
                y += this.icons[0].getHeight();
            }
            graphics.setColor(0xf04923);
            drawWrappedText(graphics, this.subtitle, 88, y, 160, 81, itemFont, Graphics.TOP | Graphics.HCENTER, 0xf04923, 0, 2, 0);
        }
        int end = this.firstVisible + this.visibleRows;
        int count = this.mode == 1 ? this.columns[0].length : this.items.length;
        if(end > count) {
            end = count;
        }
        int start = 0;
        if(this.firstVisible > 0) {
            start = this.firstVisible;
        }
        int j = start;
        while (j < end) {
            if(this.enabled != null && !this.enabled[j]) {
                graphics.setColor(0x777777);
            } else {
                graphics.setColor(0xf04923);
            }
            this.drawRow(graphics, j, false);
            ++j;
        }
    }

    public void drawIntro(Graphics graphics, int n) {
        this.drawItems(graphics, n);
    }

    public void drawPage(Graphics graphics, int n) {
        graphics.setFont(itemFont);
        graphics.setClip(0, 110, 176, 81);
        

        Object[] page = this.pages[this.pageIndex];
        int[] aligns = this.pageAligns[this.pageIndex];
        int[] transforms = null;
        if(this.pageTransforms != null) {
            transforms = this.pageTransforms[this.pageIndex];
        }
        int y = 110 + this.listOffset;
        int i = 0;
        while (i < page.length) {
            int align = aligns[i];
            int transform = -1;
            if(transforms != null) {
                transform = transforms[i];
            }
            int x = 88;
            if((align & Graphics.LEFT) == Graphics.LEFT) {
                x = 8;
            } else if((align & Graphics.RIGHT) == Graphics.RIGHT) {
                x = 168;
            }

            if (page[i] instanceof Image) {
                y += 4;
                int imageHeight;
                if(transform == -1) {
                    graphics.drawImage((Image) page[i], x, y, align);
                    imageHeight = ((Image) page[i]).getHeight();
                } else {
                    drawImageTransformed(graphics, (Image) page[i], x, y, align, transform);
                    transform &= 8191;
                    if(transform == DirectGraphics.ROTATE_90 || transform == DirectGraphics.ROTATE_270) {
                        imageHeight = ((Image) page[i]).getWidth();
                    } else {
                        imageHeight = ((Image) page[i]).getHeight();
                    }
                }
                if (y + imageHeight > 191) {
                    this.overflow = true;
                    break;
                }
                y += imageHeight + 4;
            } else if(page[i] instanceof String) {
                int lineAdvance = drawWrappedText(graphics, (String) page[i], x, y, 160, 191 - y, itemFont, align, transform, 0, 10, 0);
                if(lineAdvance == -1) {
                    this.overflow = true;
                    break;
                }
                if(y + lineAdvance - 4 > 191) {
                    this.overflow = true;
                    break;
                }

                y += lineAdvance;
            }
            ++i;
        }
        graphics.setClip(0, 0, 176, 208);
        if(this.listOffset != 0) {
            graphics.drawImage(this.upIcon, 82, 103, Graphics.TOP | Graphics.LEFT);
        }
        if(this.overflow) {
            graphics.drawImage(this.moreIcon, 82, 192, Graphics.TOP | Graphics.LEFT);
        }
        if(this.pageIndex > 0) {
            graphics.drawImage(this.leftIcon, 10, 100, Graphics.VCENTER | Graphics.LEFT);
        }
        if(this.pageIndex < this.pages.length - 1) {
            graphics.drawImage(this.rightIcon, 166, 100, Graphics.VCENTER | Graphics.RIGHT);
        }
        if(this.pages.length == 1) {
            return;
        }

        graphics.setFont(itemFont);
        graphics.drawString(new StringBuffer().append(this.pageIndex + 1).append("/").append(this.pages.length).toString(), 104, 188, Graphics.TOP | Graphics.RIGHT);

    }

    public void drawCharEntry(Graphics graphics) {
        graphics.setColor(0xf04923);
        graphics.setFont(itemFont);
        drawWrappedText(graphics, this.subtitle, 88, 52, 160, 50, itemFont, Graphics.TOP | Graphics.HCENTER, 0xf04923, 0, 2, 0);
        int i = 0;
        while (i < this.chars.length) {
            int x = 54 + i * 24;
            int y = 108;
            graphics.setColor(0);
            graphics.fillRect(x + 1, y + 1, 20, 3);
            graphics.setColor(0xf04923);
            graphics.fillRect(x, y, 20, 3);
            ++i;
        }
        i = 0;
        while (i < this.chars.length) {
            if(this.chars[i] != '\u0000') {
                int x = 64 + i * 24;
                int y = 106;
                graphics.setColor(0);
                graphics.drawChar(this.chars[i], x + 1, y + 1, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0xf04923);
                graphics.drawChar(this.chars[i], x, y, Graphics.BOTTOM | Graphics.HCENTER);
            }
            ++i;
        }
        if(!this.blink) {
            int x = 54 + this.cursor * 24;
            int y = 86;
            if(this.chars[this.cursor] != '\u0000') {
                x += 18;
            }
            graphics.setColor(0xeeeeee);
            graphics.fillRect(x, y, 2, 20);
        }
    }

    public void drawList(Graphics graphics) {
        int i = this.mode == 1 ? this.columns[0].length : this.items.length;
        if(i > this.firstVisible + this.visibleRows) {
            i = this.firstVisible + this.visibleRows;
        }
        if(this.icons != null) {
            graphics.drawImage(this.icons[this.selected], 88, 114, Graphics.TOP | Graphics.HCENTER);
        }
        if(this.subtitle != null) {
            int y = 114;
            if(this.icons != null) {
                y += this.icons[0].getHeight();
            }
            graphics.setColor(0xf04923);
            drawWrappedText(graphics, this.subtitle, 88, y, 160, 81, itemFont, Graphics.TOP | Graphics.HCENTER, 0xf04923, 0, 2, 0);
        }
        this.overflow = false;
        int j = 191 - this.listTop;
        graphics.setClip(0, this.listTop, 176, j);
        int start = 0;
        if(this.firstVisible > 0) {
            start = this.firstVisible;
        }
        int row = start;
        while (row < i) {
            if (row != this.selected) {
                this.drawRow(graphics, row, false);
            } else {
                this.drawSelectedRow(graphics, this.selected);
            }
            ++row;
        }
        graphics.setClip(0, 0, 176, 208);
        if(this.items == null && this.columns == null) {
            return;
        }

        if(this.firstVisible > 0) {
            graphics.drawImage(this.upIcon, 82, 103, Graphics.TOP | Graphics.LEFT);
        }
        int nItems = this.mode == 1 ? this.columns[0].length : this.items.length;
        int next = this.firstVisible + this.visibleRows;
        if(next >= nItems) {
            return;
        }

        if(this.enabled != null && !this.enabled[next]) {
            graphics.drawImage(this.moreDisabledIcon, 82, 192, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(this.moreIcon, 82, 192, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void keyRepeated(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if((gameAction == UP || gameAction == DOWN || gameAction == LEFT || gameAction == RIGHT) && keyCode != -6) {
            if(keyCode == -7) {
                return;
            }
            if(keyCode == -5) {
                return;
            }
            this.keyPressed(keyCode);
        }
    }

    public void keyPressed(int keyCode) {
        // the two soft keys are swapped
        if(keyCode == -6) {
            keyCode = -7;
        } else if(keyCode == -7) {
            keyCode = -6;
        }
        if(!this.intro && !this.leaving) {
            int gameAction;
            if (keyCode == -6 || keyCode == -7) {
                gameAction = keyCode;
            } else {
                gameAction = this.getGameAction(keyCode);
            }
            if(keyCode == -6 && this.backCommand != null) {
                this.listener.commandAction(this.backCommand, this);
                return;
            }
            if(keyCode == -7) {
                gameAction = FIRE;
            }

            switch(this.mode) {
                case 3: {
                    switch (gameAction) {
                        case UP: {
                            if(this.listOffset != 0) {
                                this.listOffset += 36;
                            }
                            break;
                        }
                        case DOWN: {
                            if(this.overflow) {
                                this.listOffset -= 36;
                                this.overflow = false;
                            }
                            break;
                        }
                        case FIRE: {
                            if(this.pages.length == 1) {
                                this.listener.commandAction(this.selectCommand, this);
                                break;
                            }
                            if(this.pageIndex < this.pages.length - 1) {
                                ++this.pageIndex;
                                this.overflow = false;
                                this.listOffset = 0;
                            }
                            break;
                        }
                        case LEFT: {
                            if(this.pageIndex > 0) {
                                --this.pageIndex;
                                this.overflow = false;
                                this.listOffset = 0;
                            }
                            break;
                        }
                        case RIGHT: {
                            if(this.pageIndex < this.pages.length - 1) {
                                ++this.pageIndex;
                                this.overflow = false;
                                this.listOffset = 0;
                            }
                            break;
                        }
                    }
                    return;
                }
                case 0:
                case 1:
                case 2: {
                    String[] entries = null;
        
                  

                    int count = 0;
                    if(this.mode == 1) {
                        entries = this.columns[0];
                        if(entries != null) {
                            count = this.columns[0].length;
                        }
                    } else {
                        entries = this.items;
                        if(entries != null) {
                            count = this.items.length;
                        }
                    }
                    switch (gameAction){
                        case UP: {
                            if(entries != null && this.selected > 0) {
                                --this.selected;
                            }
                            this.scrollToSelected(true);
                            this.skipDisabled(true);
                            this.scrollToSelected(true);
                            break;
                        }
                        case DOWN: {
                            if(entries != null && this.selected < count - 1 && (this.enabled == null || this.enabled[this.selected + 1])) {
                                ++this.selected;
                            }
                            this.scrollToSelected(false);
                            this.skipDisabled(false);
                            this.scrollToSelected(false);
                            break;
                        }
                        case FIRE: {
                            if(this.mode == 2) {
                                this.listener.commandAction(this.selectCommand, this);
                                return;
                            }
            

                        if (this.enabled != null && !this.enabled[this.selected]) {
                            break;
                        }
                        
             


                        if(this.transitionLength > 0) {
                                this.pendingCommand = this.selectCommand;
                                this.leaving = true;
                                this.transitionFrames = this.transitionLength;
                                this.scrollOffset = -48;
                                this.restartTimer();
                                break;
                            } else if (this.selectCommand != null && this.listener != null) {
                                this.listener.commandAction(this.selectCommand, this);
                                return;
                            }

                            break;
                         }
                    }
                }
            }
        } else if (this.intro) {
            this.intro = false;
            this.introFrames = 0;
            this.repaint();
            this.serviceRepaints();
        }
    }

    public void scrollToSelected(boolean bl) {
        if(this.selected == -1) {
            return;
        }
        if(this.selected < this.firstVisible) {
            this.firstVisible = this.selected;
        } else if (this.selected >= this.firstVisible + this.visibleRows) {
            this.firstVisible = this.selected - (this.visibleRows - 1);
        }

        this.listOffset= -this.firstVisible* ROW_HEIGHT;
    }

    public void skipDisabled(boolean backwards) {
        if(this.mode == 1) {
            return;
        }
        if(this.enabled == null) {
            return;
        }

        int i;
        if(backwards && !this.enabled[this.selected]) {
            i = 0;
            while (i < this.enabled.length) {
                if(this.enabled[this.selected]) {
                    return;
                }
                --this.selected;
                if(this.selected < 0) {
                    this.selected = this.enabled.length - 1;
                }
                ++i;
            }
        } else {
            if(this.enabled[this.selected]) {
                return;
            }
            i = 0;
            while (i < this.enabled.length) {
                if(this.enabled[this.selected]) {
                    return;
                }
                ++this.selected;
                if(this.selected >= this.enabled.length) {
                    this.selected = 0;
                }
                ++i;
            }
        }
        // no enabled entry found
        this.selected = -1;
    }

    public void showNotify() {
        this.transitionFrames = this.transitionLength;
        this.leaving = false;
        if(this.introFrames > 0) {
            this.intro = true;
            this.restartTimer();
        } else {
           
            this.repaint();
            this.serviceRepaints();
           
        }
    }

    public void hideNotify() {
        SoundPlayer.stopSound(11);
        
    }

    public void restartTimer() {
        this.stopTimer();
        this.ticker = new RepeatingTask(this, 75);
        this.blinkTime = System.currentTimeMillis();
    }

    public void stopTimer() {
        if(this.ticker != null) {
            this.ticker.stop();
            this.ticker = null;
        }
    }

    public void run() {
        if(this.nextScreen != null) {
            this.midlet.display.setCurrent(this.nextScreen);
            this.nextScreen = null;
            return;
        }
        
        if(System.currentTimeMillis() > this.blinkTime) {
            if(this.blink) {
                this.blink = false;
                this.blinkTime += 400L;
            } else {
                this.blink = true;
                this.blinkTime += 125L;
            }
        }

        if(this.mode == 4) {
            this.updateCharEntry();
        } else if(this.intro) {
            --this.introFrames;
            this.scrollOffset += scrollSpeed;
        } else {
            --this.transitionFrames;
            this.scrollOffset += scrollSpeed;
        }

        if (this.timeoutTime != -1L && System.currentTimeMillis() > this.timeoutTime) {
            this.timeoutTime = -1L;
            this.listener.commandAction(this.selectCommand, this);
            return;
        }
        if(this.transitionFrames <= 0 && this.leaving && this.pendingCommand != null) {
            this.listener.commandAction(this.pendingCommand, this);
            this.pendingCommand = null;
            return;
        }
        this.repaint();
        this.serviceRepaints();
    }

    public void updateCharEntry() {
        // after a pause on a filled slot the cursor moves on to the next one
        if(this.holdStart != -1L && this.chars[this.cursor] != '\u0000' && System.currentTimeMillis() - this.holdStart > 2000L && this.cursor < this.chars.length - 1) {
            ++this.cursor;
            this.holdStart = -1L;
            this.cursorHold = -1;
            this.holdStep = 0;
        }
        if(this.cursor == 0 && this.chars[this.cursor] == '\u0000') {
            this.rightLabel = this.rightLabels[0];
        } else if (this.chars[this.cursor] != '\u0000') {
            this.rightLabel = this.rightLabels[1];
        }
        if(this.chars[this.cursor] != '\u0000') {
            if(this.cursor == this.chars.length - 1) {
                this.leftLabel = this.leftLabels[0];
            } else {
                this.leftLabel = this.leftLabels[1];
            }
        } else {
            this.leftLabel = null;
        }
    }


    public static int drawWrappedText(Graphics graphics, String text, int x, int y, int maxWidth, int maxHeight, Font font, int anchor, int fontColor, int shadowColor, int layout, int startLine) {
        int usedHeight = 0;
        int lineH = font.getHeight();
        int skipHeight = startLine * lineH;
        int i = 0;
        int[] breaks = new int[20];
        int currentLineCount = 0;
        while (usedHeight - skipHeight < maxHeight) {
            int lineStart = i;
            int currentLineWidth = 0;
            int lastBreak = 0;
            while (currentLineWidth < maxWidth && i < text.length() && text.charAt(i) != '\n') {
                currentLineWidth += font.charWidth(text.charAt(i));
                if (text.charAt(i) == ' ') {
                    lastBreak = i;
                }
                ++i;
            }
      
           
            if(i < text.length() && text.charAt(i) != '\n') {
                if(lastBreak > 0) {
         
                    if(usedHeight - skipHeight >= 0) {
                        if(currentLineCount == 0) {
                            breaks[currentLineCount++] = lineStart;
                        }
                        breaks[currentLineCount++] = lastBreak;
                    }
                    i = lastBreak + 1;
                }
                else {
                  
                    if(usedHeight - skipHeight >= 0) {
                        if(currentLineCount == 0) {
                            breaks[currentLineCount++] = lineStart;
                        }
                        breaks[currentLineCount++] = i - 1;
                    }
                    --i;
                }
            } else {
             
                if(usedHeight - skipHeight >= 0) {
                    if(currentLineCount == 0) {
                        breaks[currentLineCount++] = lineStart;
                    }
                    breaks[currentLineCount++] = i;
                }
                if(i < text.length()) {
                    ++i;
                }
            }
            usedHeight += lineH;
            if (i >= text.length()) {
                drawLines(graphics, text, breaks, x, y, font, lineH, anchor, fontColor, shadowColor, layout);
                if((layout & 8) == 0) {
                    return startLine > 0 ? 1 : 0;
                }
                return usedHeight;
            }
        }
        drawLines(graphics, text, breaks, x, y, font, lineH, anchor, fontColor, shadowColor, layout);
        if((layout & 8) == 0) {
            return (startLine > 0 ? 1 : 0) | 2;
        }
        return -1;
    }

    private static void drawLines(Graphics graphics, String text, int[] lineBreaks, int x, int y, Font font, int lineHeight, int anchor, int fontColor, int shadowColor, int layout) {
        if(graphics == null) {
            return;
        }
        int i;
        for (i = 1; i < lineBreaks.length && lineBreaks[i] != 0; ++i) {
            graphics.setFont(font);
        }
        int ch = lineBreaks[0];
        int lineY = y;

        if((layout & 1) == 1) {
            lineY = y - ((i - 2) * lineHeight >> 1);
        }
      
        
        if((layout & 4) == 4) {
            lineY = y - (i - 2) * lineHeight;
        }
        i = 1;
        while (i < lineBreaks.length && lineBreaks[i] != 0) {
            if (text.charAt(ch) == '\n') {
                ++ch;
            }
          
            if(shadowColor != -1) {
                graphics.setColor(shadowColor);
                graphics.drawString(text.substring(ch, lineBreaks[i]).trim(), x + 1, lineY + 1, anchor); 
            }

            graphics.setColor(fontColor);

            graphics.drawString(text.substring(ch, lineBreaks[i]).trim(), x, lineY, anchor); 

           
            ch = lineBreaks[i];
            lineY += lineHeight;
            ++i;
        }
    }

    public static String ellipsize(String s, Font font) {
        if(s == null) {
            return null;
        }
        if(font.stringWidth(s) >= 80) {
            int width = 80 - font.stringWidth("...");
            int end = s.length() - 1;
            while (true) {
                if(end <= 0) break;
                if (font.substringWidth(s, 0, end) < width) break;
                --end;
            }
            s = new StringBuffer().append(s.substring(0, end)).append("...").toString();
        }
        return s;
    }

    static {
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE);
        selectFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
        itemFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    }
}
