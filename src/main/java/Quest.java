/*
 * Quest record sent and parsed through PacketHandler and matched by questId alone. Command 42
 * writes the state byte and questId. Command 43 parses status, texts, an item block (status 1 or
 * 2) and a reward block (unless status is 4, 5, 6, 8 or 10), and status 4 or 10 copies text from
 * the matching quest in Game.quests. A 42 reply runs updateStatus with the state sent, which
 * updates and removes the matching guild entry. textPanel shows title, goal and item progress, and
 * drawRewards pages the rewards.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Quest implements PacketHandler{
	public final boolean equals(Object another){
		if(this==another)
			return true;
		if(another instanceof Quest)
		{
			Quest quest=(Quest)another;
			if(quest.questId==questId)
				return true;
		}
		return false;
	}
	/**
	 * 操作码
	 */
	public byte state=0;
	/**
	 * Command 43 writes nothing, 42 writes state and questId, and any other command, such as 35
	 * from sendSubmit, writes only questId.
	 */
	public final void write(int cmd,DataOutputStream dos)throws Exception{
		System.out.println("cmd"+cmd);
		if(cmd==42){
			dos.writeByte(state);
			if(state==1)
				showTitle();
		}
		if(cmd!=43)
			dos.writeShort(questId);
	}
	/**
	 * 完成任务要提交的物品id
	 */
	public short[] requiredIds;
	/**
	 * 完成任务要提交的物品名字
	 */
	public String[] itemNames;
	/**
	 * 拥有的物品数量
	 */
	public byte[] haveCounts;
	/**
	 * 需要的物品数量
	 */
	public byte[] needCounts;
	/**
	 * 奖品id
	 */
	public short[] rewardIds;
	/**
	 * 奖品名
	 */
	public String[] rewardNames;
	/**
	 * 奖品类型
	 */
	public byte[] rewardTypes;
	/**
	 * 奖品数量
	 */
	public byte[] rewardCounts;
	/**
	 * （返回）任务状态 
	 */
	public byte status;
	/**
	 * npc id
	 */
	public short npcId;
	/**
	 * 任务id
	 */
	public short questId;
	/**
	 * 任务名字
	 */
	public String name;
	/**
	 * 任务标题
	 */
	public String title;
	/**
	 * 任务目标
	 */
	public String goal;
	private void refreshText(){
		textPanel.replaceText(title);
		// The goal is added under a heading only when non-empty.
		if(!goal.equals(""))
			textPanel.setText("目标\r\n"+goal);
	}
	public ChatBox textPanel=new ChatBox(3,32,118,78);
	/**
	 * 显示任务目标，以及物品进度
	 */
	public final void showGoal(){
		// Statuses 6, 8 and 10 keep the current text; other statuses list itemNames, which read
		// fills only for status 1 or 2 and empties otherwise.
		if(status==6||status==8||status==10)
		{}else
		{
			textPanel.replaceText("目标\r\n"+goal);
			for(int i=0;i<itemNames.length;i++)
			textPanel.setText(itemNames[i]+""+haveCounts[i]+"/"+needCounts[i]);
		}
	}
	/**
	 * 显示任务标题
	 */
	private void showTitle(){
		textPanel.replaceText(title);
	}
	/**
	 * 显示任务奖励
	 */
	public final GameItem drawRewards(Graphics g,int x,int y,int curSelected){
		// Rewards must be parsed before drawing; with none, nothing is drawn and null is returned.
		if(rewardIds==null)
			return null;
		final int count=rewardIds.length;
		if(count==0)
			return null;
		g.setColor(0xffffff);
		g.drawString("奖赏", 5+x, y, 0);
		final int total=4;
		// The selection is clamped, and pageRange returns a start and end covering at most 4 rows,
		// each 20 px tall from 16 px below the heading.
		int[] range=Game.pageRange(curSelected=Game.getScrollIndex(curSelected, count),count,total);
		GameItem gi=null;		
		for(int i=range[0];i<range[1];i++){
			int rx=x+5;
			int ry=y+16+(i-range[0])*20;
			short itemId=rewardIds[i];
			byte type=rewardTypes[i];
			// For types 4, 3, 7 and 8 the amount lives in rewardIds rather than rewardCounts.
			if(type==4){
				g.setColor(0xffffff);
				g.drawString("EXP ", rx, ry, 0);
				Game.drawNumber(g, rewardIds[i],30+rx, 5+ry, 0xffffff);
			}else if(type==3){
				Game.drawImageRegion(g, Game.uiSheet, rx, ry, Game.uiRegions[8][0],Game.uiRegions[8][1] ,
						Game.uiRegions[8][2],Game.uiRegions[8][3]);
				Game.drawNumber(g, rewardIds[i],23+rx,ry+4, 0xffffff);
			}else if(type==1){
				GameItem item=GameItem.getItem(itemId);
				// Only item rows (type 1) can become the returned selection; any other selected
				// row returns null.
				if(i==curSelected){
					gi=item;
					g.setColor(0xfff600);
					g.drawRect(rx-1, ry-1, 20, 20);
				}
				Game.drawSlotBox(g,rx,ry,18,18);
				item.drawIcon(g, rx+2, ry+3);
				Game.drawNumber(g, rewardCounts[i],rx+23,ry+16, 0xffffff);
			}else if(type==6)
			{
				Game.drawSlotBox(g,rx,ry,18,18);
				// The icon picks one of 12 images by itemId modulo 12.
				g.drawImage(Icons.getImage((byte)(itemId%12)),rx+2,ry+1,0);
				g.setColor(0xffffff);				
				g.drawString(rewardNames[i],rx+18+5, ry, 0);
			}else if(type==5)
			{
				g.setColor(0xffffff);
				g.drawString(rewardNames[i], rx, ry, 0);
			}else if(type==7)
			{
				//功勋
				g.setColor(0xffffff);
				g.drawString("功勋", rx, ry, 0);
				Game.drawNumber(g, rewardIds[i],30+rx, 5+ry, 0xffffff);
			}else if(type==8)
			{
				//声望
				g.setColor(0xffffff);
				g.drawString("声望", rx, ry, 0);
				Game.drawNumber(g, rewardIds[i],30+rx, 5+ry, 0xffffff);
			}
		}
		return gi;
	}
	public final static Quest find(short id){
		// A probe with the same id lets indexOf find the stored quest through equals.
		final Quest quest=new Quest();
		quest.questId=id;		
		int idx=Game.quests.indexOf(quest);
		if(idx!=-1)
			return (Quest)Game.quests.elementAt(idx);
		return null;
	}
	public final void read(int cmd,DataInputStream dis)throws Exception{
		// Parse errors are printed and swallowed, leaving fields partly set.
		try{
			if(cmd==43){
				status=dis.readByte();
				questId=dis.readShort();
				name=Game.readString(dis);
				title=Game.readString(dis);
				goal=Game.readString(dis);
				int count=0;
				// Without an item block the quest shows no item rows.
				itemNames=new String[0];
				if(status==1||status==2)
				{
					count=dis.readByte();
					requiredIds=new short[count];
					itemNames=new String[count];
					haveCounts=new byte[count];
					needCounts=new byte[count];
					for(int i=0;i<count;i++)
					{
						requiredIds[i]=dis.readShort();
						itemNames[i]=Game.readString(dis);
						haveCounts[i]=dis.readByte();
						needCounts[i]=dis.readByte();
					}
				}
				// These statuses carry no reward block, so reward arrays keep their earlier
				// contents.
				if(status==4||status==5||
						status==8||status==10||status==6)
				{}else
				{
					count=dis.readByte();
					rewardIds=new short[count];
					rewardNames=new String[count];
					rewardTypes=new byte[count];
					rewardCounts=new byte[count];
					for(int i=0;i<count;i++)
					{
						rewardIds[i]=dis.readShort();
						rewardNames[i]=Game.readString(dis);
						rewardTypes[i]=dis.readByte();
						rewardCounts[i]=dis.readByte();
					}
				}
				if(status==4||status==10){
					//客户端上已有的
					for(int i=0;i<Game.quests.size();i++){
						Quest q=(Quest)Game.quests.elementAt(i);
						if(q.questId==questId)
						{
							name=q.name;
							title=q.title;
							goal=q.goal;
							// Status 10 is kept; status 4 takes the status of the local copy.
							if(status!=10)
								status=q.status;
							break;
						}
					}
				}
				refreshText();
			}
			else if(cmd==42)
			{
				updateStatus(state);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Action 0 turns status 10 into 1 and stops; otherwise the first type-0 guild entry for this
	 * questId gets status 9 if it was 7, else 1. Action 1 also drops the quest from Game.quests
	 * and maps 8 to 9, else 2. The matched entry is removed and the guild refreshed.
	 */
	private void updateStatus(byte action)
	{
		if(action==0)
		{
			if(status==10)
			{
				status=1;
				return;
			}
			Guild g=Registry.getGuild(npcId);
			if(g==null)
				return;
			int size=g.entries.size();
			for(int i=0;i<size;i++)
			{
				Object[]entry=(Object[])g.entries.elementAt(i);
				byte type=((Byte)entry[0]).byteValue();
				if(type!=0)
					continue;
				if(((Quest)entry[1]).questId==questId)
				{
					Quest q=(Quest)entry[1];
					q.status=q.status==7?(byte)9:(byte)1;
					g.entries.removeElementAt(i);
					g.updateStatus();
					return;
				}
			}
		}else if(action==1)
		{
			if(Game.quests.indexOf(this)!=-1)
				Game.quests.removeElement(this);
			Guild g=Registry.getGuild(npcId);
			if(g==null)
				return;
			int size=g.entries.size();
			for(int i=0;i<size;i++)
			{
				Object[]entry=(Object[])g.entries.elementAt(i);
				byte type=((Byte)entry[0]).byteValue();
				if(type!=0)
					continue;
				if(((Quest)entry[1]).questId==questId)
				{
					Quest q=(Quest)entry[1];
					q.status=q.status==8?(byte)9:(byte)2;
					g.entries.removeElementAt(i);
					g.updateStatus();
					return;
				}
			}
		}
	}
	public static void sendAccept(Quest quest,int st,short npcId){
		// npcId and state are stored before sending because write and the later read both use
		// them.
		quest.npcId=npcId;
		quest.state=(byte)st;
		Game.network.sendRequest(quest, 42);
	}
	public static void sendSubmit(Quest quest){
		Game.network.sendRequest(quest, 35);
	}
	public Quest(){
		
	}
}
