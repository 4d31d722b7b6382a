/**
 * Holds the game's constant tables, all public static final arrays read by index: mostly Chinese
 * interface and event texts, plus a few integer tables. dialogues has one ten-line row for each of
 * the four characterProfiles entries, and its lines follow the card order of cardTitles and
 * cardDescriptions. Several four-entry reply arrays (encouragements, reactions, exclamations and
 * each boardEvents row) put their English line third, as dialogues' third row is English.
 */
public class GameData {
		/**
		 * Sixteen counts, and both rows of moveOffsets below also have sixteen entries, so one
		 * index fits all three.
		 */
		public static final int[] stepCounts = { 15, 29, 12, 27, 24, 24, 11, 37, 13, 28, 12, 30, 14, 30, 13, 32 };
		
		// 偏移量
		public static final int moveOffsets[][] = {
				{ -3,  -2, -1,  1, -3,  0, 1, 0, -3, -4, -2, 0, -3,  1, 0,  0 },
		        { -20, -27, -41, -48, -20, -30, -43, -48, -20, -29, -42, -51, -20, -29, -42, -45 } };

		// 第一名 的 奖励说明
		public static final String[] companyRewards = { "资产第一名得主将会获得5000元现金的奖励",
				"地产第一名得主将会获得8000元现金的奖励" };

		// 颜色
		public static final int[] colorPalette = { 0xFFEF87, 0x95A1FF, 0x92FF87, 0xFFCCE6 };

		// 角色的 介绍
		public static final String[][] characterProfiles = {
				{"十亿", "人如其名，身价十亿，在房地产界赫赫有名。现正往演艺圈发展，房地产从为放弃。\n"},
				{"彪哥", "闯荡江湖多年，收了10年保护费，事业也算小成，现看房价蒸蒸日上，进军房地产。\n"},
				{"贾阳贵", "留学海外，俗称海归，总是在汉语中掺杂洋文，学到海外的管理经验，准备在国内大展拳脚。\n"},
				{"艺菲", "天生丽质，少年成名，遗传母亲精明的商业头脑，在演艺事业大红大紫，也要炒房。\n" } };

		// 卡片的名字
		public static final String[] cardTitles = { "飞弹卡", "购地卡", "遥控色子", "地雷卡", "怪兽卡", "均富卡", "转向卡", "停留卡", "查税卡", "工匠卡" };

		/**
		 * Four hospital stays of three to six days, in rising order, just as prisonEvents lists
		 * jail terms of three to six days.
		 */
		public static final String[] jailEvents = { "被狗仔队跟拍,发生车祸住院三天", "整容失败，需“还我漂漂拳”治疗住院四天",
				"英雄救美，被强盗打伤住院五天", "被怀疑禽流感疑似病例，住院观察六天" };

		public static final String[] prisonEvents = { "代言虚假广告，入狱三天", "房屋质量问题，建筑坍塌，入狱四天", "强制拆迁，入狱五天", "被同行陷害，入狱六天" };

		public static final String[] hospitalEvents = { "芙蓉姐姐被甩，全国工资上调30%", "工地施工，挖到文物", "社会福利彩票中奖", "参加超级男女生，一夜成名" };

		public static final String[] bankEvents = { "保险柜被盗", "伊拉克战争，美国胜利", "预存巨额保险费用", "被女学生乞讨，骗走金钱" };

		public static final String[] trapLabels = { "strTrap1", "strTrap2","strTrap3", "strTrap4" };

		public static final String[] promptTexts = { "按５键掷色子", "是否购买", "是否升级", "选择目标" };

		public static final String[] encouragements = { "天助我也～！", "哈，早该这样嘛～", "Cool~", "爱死你了" };

		/**
		 * Two rows of four replies: the first shrugs off a payment, the second complains about it.
		 */
		public static final String[][] boardEvents = {
				{"小意思", "拿去，甭找了！", "Little cake!", "本姑娘不在乎这点儿" },
				{"我记住你了！", "给点面子，我以前是黑社会的……", "Oh, my god!",	"我不要这样～" }
		};

		/**
		 * Each text ends where an amount follows; the first four are gains and the last five are
		 * losses.
		 */
		public static final String[] tileEvents = { "吃小吃，发现小强，索赔", "捡到血馒头，还给糊割。得到", "盗用他人银行账号，得到",
				"签约《石头的疯狂》，获广告费", "碰见芙蓉妹妹，损失精神疗养费", "手机被强绑，损失", "魔兽账号被盗，损失",
				"遭到马路飞车截包，损失", "请大家吃大餐，消费" };

		public static final String[] lockerEvents = { "无聊死了，还不让我出去吗？", "有漂亮点的护士吗？", "温柔点行么？", "我不要打针～" };

		public static final String[] captureEvents = { "放我出去！", "又进来了。。。", "我朋友一定不会相信我在这里", "你们就不懂得怜香惜玉吗？" };

		/**
		 * Two land-price falls, then two rises.
		 */
		public static final String[] marketEvents = { "房屋闹鬼，地价下跌", "非典爆发，地价下跌", "区域开发，地价上涨", "经济繁荣，地价上涨" };

		/**
		 * Failure messages: no target, already owned, not enough money, no cards.
		 */
		public static final String[] noTargetMessages = { "找不到可用目标", "你已经拥有这块地", "资金不够", "无卡片" };
		
		public static final String[] reactions = { "这样很好～", "我要称霸一方了！", "Great!", "多多益善" };
		
		public static final String[][] dialogues = {
				{"违章建筑，我来拆除", "这样很好～", "将来，我说了算", "当心脚下！", "夷为平地吧", "你有多少，我有多少",
						"向左右，向右走", "不想走了", "查查你的底细", "平房变大厦！", },
				{"你要倒霉了你信么？", "这个地盘，归我了", "走多远，我说了算！", 
						"这就是黑社会~", "我就是恶魔～", "哥们儿，分点儿", 
						"回去看看", "这地方不错", "你叫税了没？", "高点，再高点", },
				{"Lock, fire!", "My-zone", "My step", 
					"look out", "haha, hell fire", "I love money", 
					"Turn back", "Stay", "Watch out","Level Up!" },
				{"我不是故意的呦～", "姑娘我买下了", "怎么走呢？",
						"爱的礼物", "挡住太阳了～", "你好多钱呦", 
						"回头能与谁邂逅呢？", "停一停再走", "我是合法公民，你呢？",
						"再豪华一点", },
		};

		public static final String[] exclamations = { "啊～", "倒霉催的", "Shit!", "谁这么坏啊" };
		
		/**
		 * Ten descriptions in cardTitles order, each indented with four spaces.
		 */
		public static final String[] cardDescriptions = { 
			"    飞弹卡可以炸毁所选择的建筑物，该建筑物减一级", 
			"    购地卡可以花双倍的钱购买玩家所在土地上的建筑物",
			"    遥控色子可以让玩家自由选择自己所要走的步数",
			"    放在身后的地雷卡可以让踩到他的玩家住院三天，当然也可以炸到自己哦~",
			"    怪兽卡可以摧毁玩家所在街道的所有建筑物",
			"    均富卡可以让自己的金钱和目标玩家的一样多",
			"    转向卡可以让自己改变行走的方向",
			"    停留卡可以让自己在原地停留一回合",
			"    查税卡可以让所选择的玩家根据他地皮的多少交税",
			"    工匠卡可以让玩家所在的房屋升一级"
		};
}
