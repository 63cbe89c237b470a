import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpritePlayer
{

    public SpritePlayer()
    {
    }

    public final void setAnimation(int animId)
    {
        anim_idx = animId;
        anim_frame = 0;
        state = 0;
    }

    public final void setPositionMode(int x, int y, int mode)
    {
        x_0 = x;
        y_0 = y;
        basePoint = mode;
    }

    private void drawFrame(Graphics g, int animIndex, int animFrame, int frame, int originX, int originY)
    {
        int x_temp = (-mapData.frames[animIndex][animFrame][frame][0]) + originX;
        int y_temp = (-mapData.frames[animIndex][animFrame][frame][1]) + originY;
        short clip = mapData.frames[animIndex][animFrame][frame][2];
        short clipX = mapData.clips[clip][0];
        short clipY = mapData.clips[clip][1];
        short clipW = mapData.clips[clip][2];
        short clipH = mapData.clips[clip][3];
        if (basePoint == 3)
        {
            Game.drawImageRegionAnchored(g, image, -mapData.frames[animIndex][animFrame][frame][0], -mapData.frames[animIndex][animFrame][frame][1], clipX, clipY, clipW, clipH, originX, originY);
        } else
        {
            Game.drawImageRegion(g, image, x_temp, y_temp, clipX, clipY, clipW, clipH);
        }
    }

    private void drawFrames(Graphics g, int animIndex, int animFrame, int originX, int originY)
    {
        int frames = mapData.frames[animIndex][animFrame].length;
        for(int i = 0; i < frames; i++)
        {
            drawFrame(g, animIndex, animFrame, i, originX, originY);
        }

    }

    public final void render(Graphics g, int anchorX, int anchorY)
    {
        if(anim_idx == -1)
            return;
        drawFrames(g, anim_idx, anim_frame, x_0 - anchorX, y_0 - anchorY);
        int total = mapData.frames[anim_idx].length;
        byte delay = mapData.frameDelays[anim_idx][anim_frame];
        state++;
        if(state >= delay)
        {
            state = 0;
            anim_frame++;
        }
        if(anim_frame >= total)
        {
            anim_frame = 0;
            anim_idx = -1;
        }
    }

    public Object owner;
    public byte flags;
    public int x_0;
    public int y_0;
    public int basePoint;
    public int anim_idx;
    public int anim_frame;
    public int state;
    public Image image;
    public Animation mapData;
}
