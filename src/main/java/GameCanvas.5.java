import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable,CommandListener{
public static final int KEY_SOFT_RIGHT=-7;
public static final int MODE_NONE=0;
public static final int MODE_SECONDARY=2;
public static final int COLOR_GRAY=0x808080;
private int state[]=new int[75];
private String playerName;
private int stats[]=new int[14];
private String menuLabels[]=new String[15];
private static Image backImage2=null;
private byte buffer2[]=new byte[1024];
private StringBuffer buffer=new StringBuffer();
private String messages[]=new String[50];
private int entryStats[][]=new int[50][6];
private String currentMap="";
private int counters[]=new int[7];
private String itemNames[]=new String[35];
private int itemData[][]=new int[35][4];
private int itemSlots[]=new int[30];
private int cursorSlots[]=new int[31];
private String rankings[][]=new String[20][5];
private int extraStats[]=new int[14];
private String texts[]=new String[146];
/**
 * The map is 32 tiles wide. Indexed by facing 0 to 3, the first column is one step forward: up
 * -32, right +1, down +32, left -1. The second column is the tile to the left of that facing.
 */
private int[][] DIRECTION_OFFSETS={{-32,-1},{1,-32},{32,1},{-1,32}};
/**
 * The threshold for each level is at index level-1. The last two entries sit above any reachable
 * experience.
 */
private int expTable[]={20,50,100,170,270,410,600,850,1200,1850,2500,3500,4500,5700,7200,8800,11000,12500,14500,65535,65536};
private int hpTable[]={20,30,50,70,90,120,150,180,220,260,300,350,400,450,520,590,680,770,880,990,65535};
private int encounterLevels[]={11,9,6,4,13,16,19,22};
private int flags[]={8,0,0,0,26,0,0,0};
private String infoMenuItems[]={"\u60c5\u62a5","\u8c03\u67e5","\u6301\u6709\u7269","\u72b6\u6001","\u7cfb\u7edf","\u8fd4\u56de"};
private String floorNames[]={"\u5730\u4e0a4F","\u5730\u4e0a3F","\u5730\u4e0a2F","\u5730\u4e0a1F","\u5730\u4e0b1F","\u5730\u4e0b2F","\u5730\u4e0b3F","\u5730\u4e0b4F"};
int frameCount;
int overflowState=0;
int menuDepth=0;
int floorPositions[][]={{68,96},{48,74},{56,73},{58,64},{38,90},{22,68},{64,71},{107,60}};
boolean enabled=true;
int spotPositions[][]={{79,96},{53,76},{102,79},{60,92},{78,65},{95,93},{57,83},{96,72},{87,96}};
int dialogState=0;
int minListSize=6;
String dialogLines[]=null;

private void updateGameLogic(){
boolean acted=false,moved=false,entered=false;
// the cancel key opens the system menu unless the current sub-state handles it itself
if(state[48]!=11&&state[48]!=12&&state[48]!=13&&state[48]!=50&&state[48]!=9&&state[48]!=15&&state[48]!=19&&state[48]!=21&&state[48]!=22&&!(state[48]==8&&state[50]==7)&&(state[0]&131072)!=0){
state[45]=0;state[57]=state[47];state[47]=6;chooseLabels();return;}
state[59]--;if(state[59]<0){state[59]=0;}
if(state[48]==0){
state[54]++;
if(state[54]==10){
if(state[32]==19){showText(texts[71],0);}else{showText("",0);}
entered=true;state[3]=0;state[48]=2;chooseLabels();}
}else if(state[48]==1){
state[54]++;
if(state[54]==10){
if(state[32]==3){playMusic(0);showText("",0);state[52]=0;state[47]=9;menuDepth=0;chooseLabels();}
else if(state[32]==4){if(state[49]!=7){showText("",0);state[49]++;}state[48]=21;chooseLabels();}
else if(state[32]==5){if(state[49]!=0){showText("",0);state[49]--;}state[48]=21;chooseLabels();}
else if(state[32]==2){showText("",0);state[54]=0;state[58]=1;state[47]=11;chooseLabels();}
else if(state[32]==1){if(state[71]==1){state[44]=0;}else{state[44]=1;}playMusic(0);state[47]=2;chooseLabels();}
else if(state[32]==19){showText("",0);stats[8]=962;stats[9]=0;state[49]=3;state[48]=21;chooseLabels();}
else if(state[32]==20){state[4]=0;state[47]=22;chooseLabels();}
else if(state[32]==21){state[4]=0;state[47]=23;chooseLabels();}
else{state[48]=2;chooseLabels();}}
}else if(state[48]==2){
if((state[0]&65536)==0&&(state[0]&32)==0){
if((state[0]&262144)!=0){state[38]=stats[8]%32;state[39]=stats[8]/32;state[48]=9;chooseLabels();}
else if((state[0]&4096)==0&&(state[0]&4)==0&&((state[1]&4096)==0&&(state[1]&4)==0||state[59]!=0)){
if((state[0]&8192)==0&&(state[0]&16)==0){
if((state[0]&16384)==0&&(state[0]&64)==0){
// A facing stays in 0..3. Adding 2 turns around, and adding 1 or 3 turns one way or the other
// without going negative.
if((state[0]&32768)!=0||(state[0]&256)!=0){showText("",0);stats[9]=(stats[9]+2)%4;state[37]=(state[37]+1)%2;state[35]=(state[35]+1)%2;acted=true;}
}else{showText("",0);stats[9]=(stats[9]+1)%4;state[37]=(state[37]+1)%2;state[35]=(state[35]+1)%2;acted=true;}
}else{showText("",0);stats[9]=(stats[9]+3)%4;state[37]=(state[37]+1)%2;state[35]=(state[35]+1)%2;acted=true;}
}else{
state[59]=6;int target=stats[8]+DIRECTION_OFFSETS[stats[9]][0];
// Tiles 0, 4 and 5 stop a walk. Tiles 4 and 5 are handled through the confirm branch below.
if(buffer2[target]!=0&&buffer2[target]!=4&&buffer2[target]!=5){showText("",0);stats[8]=target;revealArea();state[37]=(state[37]+1)%2;acted=true;moved=true;}
else{showText(texts[38],0);}}
}else{
int target=stats[8]+DIRECTION_OFFSETS[stats[9]][0];
if(buffer2[target]==4){showText(texts[35],0);state[48]=3;}
else if(buffer2[target]==5){
int rankIndex=findRankIndex(target);
if(rankIndex==-1){showText(texts[35],0);state[48]=3;}
else{int lockIndex=Integer.parseInt(rankings[rankIndex][3]);
// A lockIndex of -1 acts as an unlocked door and lets state 3 pass through. Any other index passes
// only when its extraStats entry is 1. Otherwise state 4 returns without moving.
if(lockIndex==-1){showText(texts[35],0);state[48]=3;}
else if(extraStats[lockIndex]==1){showText(texts[37],0);state[48]=3;}
else{showText(texts[36],0);state[48]=4;}}
}else{showText("",0);state[36]=0;state[48]=11;}
chooseLabels();}
}else if(state[48]==3){
// Confirming steps twice, onto the door and then past it, and reveals the area after each step.
if(state[18]==1){stats[8]=stats[8]+DIRECTION_OFFSETS[stats[9]][0];revealArea();stats[8]=stats[8]+DIRECTION_OFFSETS[stats[9]][0];revealArea();state[37]=(state[37]+1)%2;state[35]=(state[35]+1)%2;acted=true;moved=true;state[48]=2;chooseLabels();}
}else if(state[48]==4){
if(state[18]==1){state[48]=2;chooseLabels();}
}else if(state[48]==6){
if(state[18]==1){state[24]=0;state[48]=16;chooseLabels();}
}else if(state[48]==50){
if((state[0]&65536)==0&&(state[0]&32)==0&&(state[0]&131072)==0){
if((state[0]&4096)==0&&(state[0]&4)==0){if(((state[0]&32768)!=0||(state[0]&256)!=0)&&dialogLines.length>minListSize){dialogState++;}}
else if(dialogState>0){dialogState--;}
}else{showText("",0);state[48]=11;chooseLabels();}
}else if(state[48]==7){
if(state[18]==1){state[24]=1;state[48]=17;chooseLabels();}
}else if(state[48]==8){
updateState2();
}else if(state[48]==9){
if((state[0]&4096)==0&&(state[0]&4)==0&&((state[1]&4096)==0&&(state[1]&4)==0||state[59]!=0)){
if((state[0]&32768)==0&&(state[0]&256)==0&&((state[1]&32768)==0&&(state[1]&256)==0||state[59]!=0)){
if((state[0]&8192)==0&&(state[0]&16)==0&&((state[1]&8192)==0&&(state[1]&16)==0||state[59]!=0)){
if((state[0]&16384)==0&&(state[0]&64)==0&&((state[1]&16384)==0&&(state[1]&64)==0||state[59]!=0)){
if((state[0]&131072)!=0){state[48]=2;chooseLabels();}
}else{state[38]++;if(state[38]>30){state[38]=30;}state[59]=6;}
}else{state[38]--;if(state[38]<1){state[38]=1;}state[59]=6;}
}else{state[39]++;if(state[39]>30){state[39]=30;}state[59]=6;}
}else{state[39]--;if(state[39]<1){state[39]=1;}state[59]=6;}
}else if(state[48]==10){
updateState3();
}else if(state[48]==11){
if((state[0]&4096)==0&&(state[0]&4)==0){
if((state[0]&32768)==0&&(state[0]&256)==0){
if((state[0]&65536)==0&&(state[0]&32)==0){
if((state[0]&131072)!=0){showText("",0);state[48]=2;chooseLabels();}
}else if(state[36]==0){state[48]=50;chooseLabels();}
else if(state[36]==1){
int tileKind=classifyTile();
// Any tile kind outside this list is handled as kind 8.
if(tileKind!=3&&tileKind!=4&&tileKind!=5&&tileKind!=7&&tileKind!=9&&tileKind!=11&&tileKind!=14){state[32]=8;}else{state[32]=tileKind;}
state[51]=0;state[48]=10;chooseLabels();}
else if(state[36]==2){showText(infoMenuItems[2],0);state[14]=0;buildMenu(4);state[48]=12;chooseLabels();}
else if(state[36]==3){
// Shows the experience still needed. For example, level 3 with 70 points gives 100-70=30. Level 21
// has no next threshold, so it shows 0.
if(stats[5]!=21){showText(texts[143]+(expTable[stats[5]-1]-stats[0])+texts[144],0);}else{showText(texts[143]+0+texts[144],0);}
state[48]=13;chooseLabels();}
else if(state[36]==4){showText(infoMenuItems[4],0);state[34]=0;state[48]=15;chooseLabels();}
else if(state[36]==5){showText("",0);state[48]=2;chooseLabels();}
}else{state[36]=(state[36]+1)%6;}
}else{state[36]=(state[36]+6-1)%6;}
}else if(state[48]==12){
if(moveCursor()==1){
// An entry of -2 marks the exit row of the item list.
if(cursorSlots[state[14]]==-2){showText("",0);state[48]=11;chooseLabels();}
else if(itemData[cursorSlots[state[14]]][0]==0){if(stats[10]==itemSlots[state[14]]){stats[10]=-1;}else{stats[10]=itemSlots[state[14]];}}
else if(itemData[cursorSlots[state[14]]][0]==1){if(stats[11]==itemSlots[state[14]]){stats[11]=-1;}else{stats[11]=itemSlots[state[14]];}}
else if(itemData[cursorSlots[state[14]]][0]==2){if(stats[12]==itemSlots[state[14]]){stats[12]=-1;}else{stats[12]=itemSlots[state[14]];}}
else if(itemData[cursorSlots[state[14]]][0]==3){showText(playerName+texts[6]+itemNames[cursorSlots[state[14]]]+texts[130],1);state[48]=5;chooseLabels();}
}else if((state[0]&131072)!=0){showText("",0);state[48]=11;chooseLabels();}
}else if(state[48]==5){
if(state[18]==1){
if(cursorSlots[state[14]]==24){
removeItem(state[14]);
// Heals 20% of maximum HP plus a random part scaled to 10%. At level 5 the maximum is 90, so this
// is 18 + randomBelow(10). The result is then clamped to 90.
int tmp=(hpTable[stats[5]-1]*2)/10+randomBelow(hpTable[stats[5]-1]/10+1);
stats[6]=stats[6]+tmp;
if(stats[6]>hpTable[stats[5]-1]){stats[6]=hpTable[stats[5]-1];}
showText(playerName+texts[131],1);state[48]=4;chooseLabels();}
else if(cursorSlots[state[14]]==25){
if(stats[13]==1){removeItem(state[14]);stats[13]=0;showText(playerName+texts[132],1);state[48]=4;chooseLabels();}
else{showText(texts[133],1);state[48]=4;chooseLabels();}}
else if(cursorSlots[state[14]]==30){showText(texts[72],0);state[32]=3;state[61]=11;state[51]=1;state[48]=10;chooseLabels();}
else{showText(texts[133],1);state[48]=4;chooseLabels();}}
}else if(state[48]==13){
if((state[0]&65536)!=0||(state[0]&32)!=0||(state[0]&131072)!=0){showText("",0);state[48]=11;chooseLabels();}
}else if(state[48]==14){
if(state[18]==1){
state[32]=0;
if(state[33]!=0){state[32]=classifyTile();}
if(state[32]!=0){state[51]=0;state[48]=10;chooseLabels();}else{state[48]=2;chooseLabels();}}
}else if(state[48]==15){
if((state[0]&4096)==0&&(state[0]&4)==0){
if((state[0]&32768)==0&&(state[0]&256)==0){
if((state[0]&65536)==0&&(state[0]&32)==0){
if((state[0]&131072)!=0){showText("",0);state[48]=11;chooseLabels();}
}else{
if(state[34]==0){showText(texts[115],0);state[48]=6;}
else if(state[34]==1){showText(texts[142],0);state[48]=7;}
else{showText("",0);state[48]=11;}
chooseLabels();}
}else{state[34]=(state[34]+1)%3;}
}else{state[34]=(state[34]+2)%3;}
}else if(state[48]==50){
if((state[0]&65536)==0&&(state[0]&32)==0&&(state[0]&131072)==0){
if((state[0]&4096)==0&&(state[0]&4)==0){if(((state[0]&32768)!=0||(state[0]&256)!=0)&&dialogLines.length>minListSize){dialogState++;}}
else if(dialogState>0){dialogState--;}
}else{showText("",0);state[48]=11;chooseLabels();}
}else if(state[48]==16){
if((state[0]&4096)==0&&(state[0]&4)==0){
if((state[0]&32768)==0&&(state[0]&256)==0){
if((state[0]&65536)!=0||(state[0]&32)!=0){
if(state[24]==0){showText("",0);state[48]=18;}else{showText(infoMenuItems[4],0);state[48]=15;}
chooseLabels();}
}else{state[24]=(state[24]+1)%2;}
}else{state[24]=(state[24]+1)%2;}
}else if(state[48]==17){
if((state[0]&4096)==0&&(state[0]&4)==0){
if((state[0]&32768)==0&&(state[0]&256)==0){
if((state[0]&65536)!=0||(state[0]&32)!=0){
if(state[24]==0){showText("",0);state[54]=0;state[32]=1;state[48]=1;}else{showText(infoMenuItems[4],0);state[48]=15;}
chooseLabels();}
}else{state[24]=(state[24]+1)%2;}
}else{state[24]=(state[24]+1)%2;}
}else if(state[48]==18){
state[48]=19;chooseLabels();
}else if(state[48]==19){
// State 18 only moves to 19 on the next frame, so its labels are set one frame before the save
// runs.
saveInfo();saveGame();state[48]=20;chooseLabels();
}else if(state[48]==20){
if((state[0]&65536)!=0||(state[0]&32)!=0){showText(infoMenuItems[4],0);state[48]=15;chooseLabels();}
}else if(state[48]==21){
loadLevel(state[49]);state[48]=22;chooseLabels();
}else if(state[48]==22){
state[54]=0;state[48]=0;chooseLabels();
}
if(acted||entered){
// while stats[13] is set, every fifth step costs one hit point
if(stats[13]==1){
state[69]++;
if(state[69]==5){
state[69]=0;stats[6]--;
if(stats[6]==0){showText(playerName+texts[61],1);state[51]=4;state[48]=10;chooseLabels();return;}}
}else{state[69]=0;}
// When item 29 is held, tiles 6, 7 and 8 ahead stop the walk unless their column-4 lock index is
// open. Tiles 9 and above always stop it.
if(hasItem(29)==1){
int target=stats[8]+DIRECTION_OFFSETS[stats[9]][0];
boolean blocked=false;
if(buffer2[target]!=6&&buffer2[target]!=7&&buffer2[target]!=8){
if(buffer2[target]>=9){blocked=true;}
}else{
blocked=true;
int rankIndex=findRankIndex(target);
if(rankIndex!=-1){
String str=rankings[rankIndex][4];
if(!str.equals("")){
int lockIndex=Integer.parseInt(str);
if(lockIndex!=-1&&extraStats[lockIndex]==1){blocked=false;}}}}
if(blocked){
showText(texts[73],0);state[48]=14;chooseLabels();
// state[33] records whether a real move happened, so state 14 classifies the tile only after a
// move.
if(acted){state[33]=(moved?1:0);}else{state[33]=0;}}}
// This runs only if nothing above has already switched away from walking.
if(state[48]==2){
state[32]=0;
if(moved){state[32]=classifyTile();}
if(state[32]!=0){state[51]=0;state[48]=10;chooseLabels();}}
}
// random encounter countdown while walking on a floor above the player's level
if(state[48]==2){
// The countdown is reloaded with 150 plus a random part. It only runs on floors whose level is
// above the player's level.
if(state[3]==0){state[3]=150+randomBelow(150);}
else if(encounterLevels[state[49]]>stats[5]){
state[3]--;
if(state[3]==0){
state[25]=-1;state[62]=0;showText("",0);state[22]=0;state[23]=0;state[4]=0;
// The encounter is drawn from state[56] consecutive entries starting at state[55].
state[27]=state[55]+randomBelow(state[56]);
state[29]=0;
currentMap=messages[state[27]];
for(int i=0;i<6;i++){counters[i]=entryStats[state[27]][i];}
// Keeps an unmodified copy of counters[0] beside the working values.
counters[6]=counters[0];
state[48]=8;state[50]=0;chooseLabels();}}
}
// Text is not advanced while the status screen is open, unless overflowState is -1.
if(state[48]!=13||overflowState==-1){advanceText();}
}
}
