/*
 * Plays one-shot animations from an Animation. setAnimation picks a sequence and rewinds it, and
 * each render call draws every part of the current frame at the position minus the anchor. The
 * frame then advances once its delay in render calls has passed. After the last frame, animIndex
 * becomes -1 and render draws nothing until setAnimation is called again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpritePlayer
{

    public SpritePlayer()
    {
    }

    public final void setAnimation(int animId)
    {
        animIndex = animId;
        animFrame = 0;
        frameTick = 0;
    }

    public final void setPositionMode(int x, int y, int mode)
    {
        posX = x;
        posY = y;
        basePoint = mode;
    }

    private void drawFrame(Graphics g, int animIndex, int animFrame, int part, int originX, int originY)
    {
        // A part's stored offset is subtracted, so offset (10, 20) at origin (100, 50) draws at
        // (90, 30); the part's third value indexes clips, which give the source rectangle.
        int x = (-animation.frames[animIndex][animFrame][part][0]) + originX;
        int y = (-animation.frames[animIndex][animFrame][part][1]) + originY;
        short clip = animation.frames[animIndex][animFrame][part][2];
        short clipX = animation.clips[clip][0];
        short clipY = animation.clips[clip][1];
        short clipW = animation.clips[clip][2];
        short clipH = animation.clips[clip][3];
        // In base point mode 3, offset and origin are passed separately to the anchored drawing
        // call.
        if (basePoint == 3)
        {
            Game.drawImageRegionAnchored(g, image, -animation.frames[animIndex][animFrame][part][0], -animation.frames[animIndex][animFrame][part][1], clipX, clipY, clipW, clipH, originX, originY);
        } else
        {
            Game.drawImageRegion(g, image, x, y, clipX, clipY, clipW, clipH);
        }
    }

    private void drawFrames(Graphics g, int animIndex, int animFrame, int originX, int originY)
    {
        int parts = animation.frames[animIndex][animFrame].length;
        for(int i = 0; i < parts; i++)
        {
            drawFrame(g, animIndex, animFrame, i, originX, originY);
        }

    }

    public final void render(Graphics g, int anchorX, int anchorY)
    {
        if(animIndex == -1)
            return;
        drawFrames(g, animIndex, animFrame, posX - anchorX, posY - anchorY);
        int total = animation.frames[animIndex].length;
        byte delay = animation.frameDelays[animIndex][animFrame];
        // Delay counts render calls: with delay 3, a frame is drawn three times before the next
        // one.
        frameTick++;
        if(frameTick >= delay)
        {
            frameTick = 0;
            animFrame++;
        }
        if(animFrame >= total)
        {
            animFrame = 0;
            animIndex = -1;
        }
    }

    public Object data;
    public byte ticks;
    public int posX;
    public int posY;
    public int basePoint;
    public int animIndex;
    public int animFrame;
    public int frameTick;
    public Image image;
    public Animation animation;
}
