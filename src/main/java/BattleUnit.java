/*
 * Holds one battle participant's stats, screen position and a queue of effect players, and draws
 * it each frame. draw first renders the body: the dead image when bit 0x20 of flags is set, a
 * static icon when no animation is loaded, or the animation, whose tick counter it advances. It
 * then overlays hp/mp numbers or bars by infoStyle. Last, it walks the effects vector to start
 * skill animations, show damage figures and apply final hp/mp values. Team 1 draws unmirrored and
 * other teams are flipped horizontally. The images are shared statics, with skill images cached
 * lazily by startSkill.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleUnit{
	public byte team;
	/**
	 * 唯一id
	 */
	public byte uid;
	/**
	 * 名字
	 */
	public String label;
	public short savedX;
	/**总的血量 */
	public short maxHp;
	/**当前血量 */
	public short hp;
	/**总的魔法 */
	public short maxMp;
	/**当前魔法 */
	public short mp;
	/**显示的头像id */
	public byte iconIndex;
	public byte effectIndex;
	/**效果 */
	public Vector effects=new Vector();
	/**动画 */
	public Animation animation;
	/**当前帧 */
	public int frame;
	/**帧偏移 */
	public int frameTick;
	/**坐标x */
	public int posX;
	/**坐标y*/
	public int posY;
	/**状态 */
	public byte flags;
	public BattleUnit(){
		
	}
	public static Image[]skillImages=new Image[11];
	public static Image buffImage;
	/**
	 * If either image fails to load, the exception is swallowed and that field stays null.
	 */
	static
	{
		try{
			buffImage=Image.createImage("/buff.png");
			deadImage=Image.createImage("/dead.png");
		}catch(Exception e){
			
		}
	}
	public final void clearEffects(){
		effects.removeAllElements();
		animation=null;
	}
	public final int[]getPosition(){
		// Team is widened to int so position and side travel together in one array.
		return new int[]{posX,posY,team};
	}
	public final void loadAnimation(){
		// An iconIndex at or past the table length yields null, which sends draw down its
		// static-icon branch.
		animation=Game.unitAnimations.length<=iconIndex?null:Game.unitAnimations[iconIndex];
	}
	public static Image deadImage;
	
	/**
	 * x and y are a view offset subtracted from posX/posY. The result is true only when frame is
	 * -1 or a clear effect removed this unit.
	 */
	public final boolean draw(Graphics g,int x,int y,int infoStyle){
		if(frame==-1)
		{
			return true;
		}
		int h=0;
		// Bit 0x20 marks a dead unit: only the dead image is drawn, and the info block below is
		// skipped.
		if((flags&0x20)==0x20)
		{
			if(team==1)
				g.drawImage(deadImage, posX-x, posY-y+2, Graphics.HCENTER|Graphics.BOTTOM);
			else{
				DirectUtils.getDirectGraphics(g).drawImage(deadImage, posX-x, posY-y+2, Graphics.HCENTER|Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
			}
		}else
		{
			if(animation==null){
				Image i=Game.getIconImage(iconIndex);
				h=i.getHeight();
				// Facing depends on team and icon sign together, e.g. team 2 with iconIndex 5 is
				// mirrored, team 2 with iconIndex -5 is not.
				if((team==1&&iconIndex>0)||(team!=1&&iconIndex<0))
					g.drawImage(i, posX-x, posY-y+2, Graphics.HCENTER|Graphics.BOTTOM);
				else{
					DirectUtils.getDirectGraphics(g).drawImage(i, posX-x, posY-y+2, Graphics.HCENTER|Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
				}
			}else
			{
				// A non-zero effectIndex draws an extra icon 30 px behind team 1 or 30 px ahead of
				// other teams, and its sign flips the mirroring.
				if(effectIndex!=0)
				{
					Image i;
					if(effectIndex>0)
					{
						i=Game.getIconImage(effectIndex);
						if(team==1)
						{
							g.drawImage(i,posX-x-30,posY-y+2,Graphics.HCENTER|Graphics.BOTTOM);
						}else
						{
							DirectUtils.getDirectGraphics(g).drawImage(i,posX-x+30,posY-y+2,Graphics.HCENTER|Graphics.BOTTOM,DirectGraphics.FLIP_HORIZONTAL);
						}						
					}else
					{
						i=Game.getIconImage(effectIndex);
						if(team==1)
						{
							DirectUtils.getDirectGraphics(g).drawImage(i,posX-x-30,posY-y+2,Graphics.HCENTER|Graphics.BOTTOM,DirectGraphics.FLIP_HORIZONTAL);
						}else
						{
							g.drawImage(i,posX-x+30,posY-y+2,Graphics.HCENTER|Graphics.BOTTOM);
						}
					}
				}
				
				// The shadow under the unit is blue when its uid is the selected slot and black
				// otherwise.
				g.setColor(BattleScene.selectedSlot==uid?0xff:0);
				g.fillRoundRect(posX-x-8,posY-y-3, 16, 6, 15, 15);
				h=Game.unitIcons[iconIndex].getHeight();
				Game.drawAnimation(g, animation, Game.unitIcons[iconIndex], frame, frameTick, posX-x,posY-y, team);
				int length=animation.frames[frame].length;
				frameTick++;
				// Once frameTick reaches the entry count of the current frame (e.g. 4 entries
				// gives ticks 0 to 3), frame and frameTick both return to 0.
				if(frameTick>=length)
				{
					frameTick=0;
					resetFrame();
				}
			}
		}
		
		if((flags&0x20)!=0x20)
		{
			if(infoStyle==1){
				// Each value is drawn twice, coloured and then white one pixel left, to give a
				// shadow.
				Game.drawNumber(g,hp,posX-7,posY-h,0xff0000);
				Game.drawNumber(g,hp,posX-8,posY-h,0xffffff);
				Game.drawNumber(g,mp,posX-7,posY-h+6,0x0000ff);
				Game.drawNumber(g,mp,posX-8,posY-h+6,0xffffff);
				g.setColor(0);
				g.drawString(label, posX+1, posY-11, Graphics.TOP|Graphics.HCENTER);
				g.setColor(0xffffff);
				g.drawString(label, posX, posY-12, Graphics.TOP|Graphics.HCENTER);
			}else if(infoStyle==2){
				// Bars are 14 px at full; multiplying before dividing keeps precision, e.g. hp 30
				// of 60 gives 14*30/60 = 7. maxHp and maxMp must be non-zero here.
				BattleScene.drawBar(g, posX-8, posY-h-7, 0xff0000, 14*hp/maxHp);
				BattleScene.drawBar(g, posX-8, posY-h-3, 0x0000ff, 14*mp/maxMp);
				if(team==1)
					drawStatusIcons(g, posX-35, posY-17,flags,false);
				else
					drawStatusIcons(g, posX+10, posY-17,flags,true);
			}
		}
		for(int i=0;i<effects.size();i++){
			SpritePlayer effect=(SpritePlayer)effects.elementAt(i);
			// Effect data: [1] action, [2] pivot, [3] new flags, [4] resulting hp, [5] resulting
			// mp, [6] type, [7] target index, [8] icon.
			short[]data=(short[])effect.data;
			if(data!=null)
			{
				int action=data[1];
				final byte pivot=(byte)data[2];
				final byte newFlags=(byte)data[3];
				final short newHp=data[4];
				final short newMp=data[5];
				final short type=data[6];
				final short targetIndex=data[7];
				final short iconId=data[8];
				// Loss is current minus resulting value, e.g. hp 50 and newHp 38 give dhp 12.
				short dhp=(short)(hp-newHp);
				short dmp=(short)(mp-newMp);
				if(action>=0)
				{
					// effect.ticks counts ticks since the effect began; the skill starts on tick 1
					// only.
					if(targetIndex<=pivot)
					{
						if(effect.ticks==1)
						{
							// The unit steps 5 px toward the other side; the reset at removal puts
							// it back at a fixed x.
							posX=team==1?posX-5:posX+5;
							short skillRow=14;
							if(iconId!=0){
								skillRow=12;
								effectIndex=(byte)iconId;
							}
							startSkill(effect,skillRow,(byte)iconId);
							flags=newFlags;
						}
					}else
					{
						if(effect.ticks==1)
						{
							// The skill table row wraps at 14, e.g. action 17 uses row 3.
							startSkill(effect,action%14,(byte)iconId);
							flags=newFlags;
						}
					}
				}else if(action==-50)//清除
				{
					// Removal waits until this clear effect is first in the queue. Team 3 leaves
					// enemyUnits, other teams leave allyUnits, and the slots are laid out again.
					if(i==0)
					{
						if(team==3)
							Game.battleScene.enemyUnits.removeElement(this);
						else
							Game.battleScene.allyUnits.removeElement(this);
						Game.battleScene.layoutSlots();
						clearEffects();
						return true;
					}
				}else
				{
					// For other negative actions, type 2 measures the change from mp and type 3
					// from savedX.
					if(type==2)
					{
						dhp=(short)(mp-newHp);
					}else if(type==3)
					{
						dhp=(short)(savedX-newHp);
					}
				}
				
				// An effect whose ticks start negative only counts up, drawing nothing until it
				// reaches 0.
				if(effect.ticks>=0)
				{
					if (type == 0) {
						if (newHp <= 0) {
							// Assigning 0x20 replaces every other flag bit, so status icons vanish
							// with the dead mark.
							flags = 0x20;
						}
						BattleScene.drawHitText(g, newFlags, effect.ticks, this);
						// When mp also changes, its blue figure trails the red hp figure by 6
						// ticks.
						if (dmp != 0) {
							BattleScene.drawStatusBar(g, dhp, effect.ticks, this,
									0xff0000);
							BattleScene.drawStatusBar(g, dmp, effect.ticks - 6,
									this, 0x0000ff);
						} else {
							BattleScene.drawStatusBar(g, dhp, effect.ticks, this,
									0xff0000);
						}
					}else if(type==1)
					{
						if(newHp<=0)
						{
							flags=0x20;
						}
						BattleScene.drawStatusBar(g, dhp,effect.ticks,this,0xff0000);
					}
					else if(type==2)
					{
						BattleScene.drawStatusBar(g, dhp,effect.ticks,this,0x0000ff);
					}else if(type==3)
					{
						// Type 3 keeps its value in savedX and asks the scene to recompute its
						// delay.
						savedX=newHp;
						BattleScene.drawStatusBar(g, dhp,effect.ticks,this,0xff00ff);
						Game.battleScene.computeDelay();
					}
				}
				effect.ticks++;
				// Animated effects are repositioned on the unit every frame, offset 30 px when an
				// icon is attached.
				if(effect.animIndex!=-1)
				{
					if(iconId!=0)
					{
						effectIndex=(byte)iconId;
						effect.setPositionMode(team==1?posX-30:posX+30, posY, team);
					}else
						effect.setPositionMode(posX, posY, team);
					effect.render(g, x, y-2);
				}else
				{
					// Effects without an animation end after tick 5; i-- keeps the loop from
					// skipping the element shifted into this slot.
					if(effect.ticks>5){
						if(iconId!=0)
						{
							effectIndex=0;
						}
						// Units that stepped forward are put back at x 113 for team 1 or 15
						// otherwise.
						if(targetIndex<=pivot) posX=team==1?98+15:15;
						effects.removeElementAt(i);
						i--;
						// The final values land only here, when the effect is removed; type 2
						// takes its mp value from the hp slot.
						if(type==0)
						{
							hp=newHp;
							mp=newMp;
						}else if(type==1)
						{
							hp=newHp;
						}else if(type==2)
						{
							mp=newHp;
						}
					}
				}
			}
		}
		return false;
	}
	private void startSkill(SpritePlayer sp,int idx,byte icon){
		// Column 0 of the skill table row gives both the animation index and the image id.
		sp.animation=BattleScene.skillAnimations[BattleScene.skillTable[idx][0]];
		int imageId=BattleScene.skillTable[idx][0];
		// The image is loaded once per id into the 11-slot cache; a failed load leaves null, so
		// the next call tries again.
		if(skillImages[imageId]==null)
		{
			try{
				skillImages[imageId]=Image.createImage("/skill/"+imageId+".png");
			}catch(Exception e){
				
			}
		}
		sp.image=skillImages[imageId];
		sp.setAnimation(0);
		if(icon!=0)
		{
			effectIndex=icon;
			sp.setPositionMode(team==1?posX-20:posX+20, posY, team);
		}else
			sp.setPositionMode(posX, posY, team);
	}
	private void resetFrame(){
		frame=0;
		frameTick=0;
	}
	/**
	 * Units are equal by uid alone, so removeElement in draw drops the first unit with a matching
	 * uid.
	 */
	public final boolean equals(Object another){
		if(this==another)
			return true;
		if(another instanceof BattleUnit)
		{
			if(((BattleUnit)another).uid==uid)
				return true;
		}
		return false;
	}
	/**
	 * Each set bit j among the low five bits of flags draws 8x8 cell j of buffImage, three icons
	 * per row on a 9 px pitch. Reverse fills left to right; otherwise it fills right to left from
	 * x+18, e.g. flags 0b101 draws cells 0 and 2.
	 */
	private static void drawStatusIcons(Graphics g,int x,int y,byte flags,boolean reverse){
		int count=0;
		byte type=(byte)(flags&0x1f);//只画buff
		int j=0;
		while(type!=0){
			if(type%2!=0)
			{
				if(reverse)
					Game.drawImageRegion(g, buffImage, x+(count%3)*9,
							y+(count/3)*9, j*8, 0, 8, 8);
				else
					Game.drawImageRegion(g, buffImage, x+18-(count%3)*9,
						y+(count/3)*9, j*8, 0, 8, 8);
				count++;
			}
			type=(byte)(type>>1);
			j++;
		}
	}
}
