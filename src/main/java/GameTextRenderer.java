/*
 * Decodes glyph codes from packed text resources and draws game text on a MIDP Graphics. Text is
 * drawn either as cells cut from a glyph atlas image or, when a built-in Chinese dictionary string
 * or a fixed pattern applies, with the system font through drawShadowText. init loads dataBlock
 * and selects record 0, and selectRecord sets the shared cell size, advance, line height and
 * dataOffset that the codecs and drawing methods all read. Static switches set by callers
 * (pendingIndex, screenMode, selectedIndex, infoIndex) redirect drawing to the dictionaries.
 * wrapLines fills lineTable and remembers its byte array in cachedBytes, and drawEntries then
 * draws pages from that table, so wrapLines must run first for the same text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 文本资源解码与文字绘制。
 *
 *  - 资源记录包访问：记录长度、记录偏移、记录数；
 *  - selectRecord()：选定字形图集记录，取出单元格尺寸、字符步进与行高；
 *  - decodeChar()/encodeChar()：字形代码与字符的互相转换；
 *  - drawString()/drawEncoded()/drawLabel()/drawSprites()：绘制字典文本或逐字字形；
 *  - wrapLines()/drawEntries()：自动换行并按页绘制，行表存于共享缓冲区 lineTable。
 */
public final class GameTextRenderer {

    public static byte[] dataBlock;  // 当前文本资源数据（记录表与字符表）
    /**
     * selectRecord compares against this value and skips all work on a match; init resets it so
     * that record 0 is read again from a newly loaded dataBlock.
     */
    public static int recordIndex;    // 最后一次选定的记录编号；-1 = 未选定
    /**
     * Set only by selectRecord; the atlas source rectangle of a code is (column*cellWidth,
     * row*cellHeight), with 46 cells per row.
     */
    public static int cellWidth;     // 字形图集单元格的宽度与高度
    public static int cellHeight;
    /**
     * charAdvance is the horizontal step per glyph and also the divisor for characters per line in
     * wrapLines, so a zero value there throws ArithmeticException.
     */
    public static int charAdvance;   // 字符步进与行高
    public static int lineHeight;
    /**
     * Points just past the six-byte record header; the 16-bit little-endian entries of the
     * character table start here, and decodeChar and encodeChar both index from it.
     */
    public static int dataOffset;     // 选定记录字符表的起始偏移
    public static byte[] cachedBytes;    // 换行缓存对应的文本数据
    /**
     * Pairs (start, count) follow from index 3 and end with a -1 start; with 256 entries, at most
     * 125 pairs fit before the terminator would fall outside the array.
     */
    public static short[] lineTable;   // lineTable[0]=总页数,[1]=总行数,[2]=每页行数.
    /**
     * Example: maxwidth 120, maxheight 40 and from 10 give (120<<24)+(40<<16)+10; the text length
     * is not part of the key.
     */
    public static int cacheKey;      // 缓存的换行键：((宽<<24)+高<<16)+起始偏移
    public static byte[] glyphData;   // init 时载入的资源数据

    // 字符串字典：游戏内置短语（菜单项、属性、选项、球队名、比赛事件等）。
    public static String[] dicoTexts = {
        "\u5f00\u59cb", // 0=开始
        "\u9009\u9879", // 1=选项
        "\u5956\u676f\u5ba4", // 2=奖杯室
        "\u5e2e\u52a9", // 3=帮助
        "\u9000\u51fa", // 4=退出
        "", // 5=
        "\u9632\u5b88\u529b", // 6=防守力
        "\u653b\u51fb\u529b", // 7=攻击力
        "\u901f\u5ea6", // 8=速度
        "\u8010\u529b", // 9=耐力
        "\u610f\u8bc6", // 10=意识
        "\u9632\u5b88\u578b", // 11=防守型
        "\u5e73\u8861", // 12=平衡
        "\u653b\u51fb\u578b", // 13=攻击型
        "", // 14=
        "", // 15=
        "", // 16=
        "", // 17=
        "", // 18=
        "", // 19=
        "", // 20=
        "", // 21=
        "", // 22=
        "\u662f", // 23=是
        "\u5426", // 24=否
        "\u65f6\u95f4              2\u5206\u949f", // 25=时间 2分钟
        "\u65f6\u95f4              4\u5206\u949f", // 26=时间 4分钟
        "\u65f6\u95f4              6\u5206\u949f", // 27=时间 6分钟
        "\u7403\u961f              4", // 28=球队 4
        "\u7403\u961f              6", // 29=球队 6
        "\u7403\u961f              8", // 30=球队 8
        "\u7403\u961f             10", // 31=球队 10
        "\u7b49\u7ea7              1", // 32=等级 1
        "\u7b49\u7ea7              2", // 33=等级 2
        "\u7b49\u7ea7              3", // 34=等级 3
        "\u58f0\u97f3              \u5173", // 35=声音 关
        "\u58f0\u97f3              \u5f00", // 36=声音 开
        "", // 37=
        "", // 38=
        "\u63a7\u5236\u8bbe\u7f6e", // 39=控制设置
        "   5 \u75be\u8dd1", // 40=   5 疾跑
        "   5 \u75be\u8dd1", // 41=   5 疾跑
        "   5 \u5c04\u95e8-\u94f2\u65ad", // 42=   5 射门-铲断
        "   5 \u5c04\u95e8-\u94f2\u65ad", // 43=   5 射门-铲断
        "   5 \u4f20\u7403", // 44=   5 传球
        "   5 \u4f20\u7403", // 45=   5 传球
        "   0 \u5c04\u95e8-\u94f2\u65ad", // 46=   0 射门-铲断
        "   0 \u4f20\u7403", // 47=   0 传球
        "   0 \u75be\u8dd1", // 48=   0 疾跑
        "   0 \u4f20\u7403", // 49=   0 传球
        "   0 \u75be\u8dd1", // 50=   0 疾跑
        "   0 \u5c04\u95e8-\u94f2\u65ad", // 51=   0 射门-铲断
        "   # \u4f20\u7403", // 52=   # 传球
        "   # \u5c04\u95e8-\u94f2\u65ad", // 53=   # 射门-铲断
        "   # \u4f20\u7403", // 54=   # 传球
        "   # \u75be\u8dd1", // 55=   # 疾跑
        "   # \u5c04\u95e8-\u94f2\u65ad", // 56=   # 射门-铲断
        "   # \u75be\u8dd1", // 57=   # 疾跑
        "\u5956\u676f", // 58=奖杯
        "\u6211\u7684\u6210\u7ee9", // 59=我的成绩
        "\u6392\u540d", // 60=排名
        "\u66f4\u65b0\u6392\u540d", // 61=更新排名
        "\u6700\u597d\u6210\u7ee9", // 62=最好成绩
        "\u6700\u597d\u6210\u7ee92", // 63=最好成绩2
        "\u6700\u597d\u6210\u7ee93", // 64=最好成绩3
        "\u6700\u597d\u6210\u7ee9", // 65=最好成绩
        "\u6700\u597d\u6210\u7ee9", // 66=最好成绩
        "\u540d\u6b211", // 67=名次1
        "\u540d\u6b212", // 68=名次2
        "\u540d\u6b213", // 69=名次3
        "\u9a6c\u8d5b", // 70=马赛
        "\u91cc\u6602", // 71=里昂
        "\u5df4\u9ece", // 72=巴黎
        "\u6155\u5c3c\u9ed1", // 73=慕尼黑
        "\u4e0d\u83b1\u6885", // 74=不莱梅
        "\u90fd\u7075", // 75=都灵
        "\u7f57\u9a6c", // 76=罗马
        "\u7c73\u5170", // 77=米兰
        "\u7687\u9a6c", // 78=皇马
        "\u5df4\u8428", // 79=巴萨
        "\u74e6\u4f26", // 80=瓦伦
        "\u66fc\u8054", // 81=曼联
        "\u70ed\u523a", // 82=热刺
        "\u897f\u6c49\u59c6", // 83=西汉姆
        "\u6ce2\u5c14\u56fe", // 84=波尔图
        "\u83ab\u65af\u79d1", // 85=莫斯科
        "\u4e16\u754c", // 86=世界
        "\u6b27\u6d32", // 87=欧洲
        "IF", // 88=IF
        "FF2", // 89=FF2
        " \u5c04\u95e8\u6b21\u6570", // 90= 射门次数
        "\u63a7\u7403\u7387", // 91=控球率
        "\u9ec4\u724c", // 92=黄牌
        "\u7ea2\u724c", // 93=红牌
        "", // 94=
        "", // 95=
        "", // 96=
        "", // 97=
        "\u83dc\u5355", // 98=菜单
        "\u6e38\u620f\u4e2d", // 99=游戏中
        "\u5173\u4e8e", // 100=关于
        "\u6218\u672f\u5b89\u6392", // 101=战术安排
        "\u9635\u578b", // 102=阵型
        "\u6218\u672f", // 103=战术
        "\u96f7\u8fbe              \u5173", // 104=雷达 关
        "\u96f7\u8fbe              \u5f00", // 105=雷达 开
        "", // 106=
        "", // 107=
        "\u8bed\u8a00", // 108=语言
        "", // 109=
        "\u9ed8\u8ba4", // 110=默认
        "\u7c7b\u578bA", // 111=类型A
        "\u7c7b\u578bB", // 112=类型B
        "\u7c7b\u578bC", // 113=类型C
        "\u7c7b\u578bD", // 114=类型D
        "\u7c7b\u578bE", // 115=类型E
        "", // 116=
        "", // 117=
        "\u6e38\u620f\u7b80\u4ecb", // 118=游戏简介
        "", // 119=
        "", // 120=
        "\u8fdb\u7403\u4e86\uff01\uff01\uff01", // 121=进球了！！！
        "\u5f00\u7403", // 122=开球
        "\u63b7\u8fb9\u7ebf\u7403", // 123=掷边线球
        "\u89d2\u7403", // 124=角球
        "\u70b9\u7403", // 125=点球
        "\u8865\u65f6", // 126=补时
        "\u9ec4\u724c", // 127=黄牌
        "\u7ea2\u724c", // 128=红牌
        "\u4e2d\u573a\u4f11\u606f", // 129=中场休息
        "\u6e38\u620f\u4e2d", // 130=游戏中
        "\u72af\u89c4", // 131=犯规
        "\u4efb\u610f\u7403", // 132=任意球
        "\u7403\u95e8\u7403", // 133=球门球
        "\u73a9\u5bb6\u80dc", // 134=玩家胜
        "\u7535\u8111\u80dc", // 135=电脑胜
        "\u5e73\u5c40", // 136=平局
        "\u8d8a\u4f4d", // 137=越位
        "\u91cd\u653e", // 138=重放
        "\u6682\u505c", // 139=暂停
        "\u6309 5", // 140=按 5
        "\u786e\u5b9a", // 141=确定
        "\u8fd4\u56de", // 142=返回
        "\u4e3b\u83dc\u5355", // 143=主菜单
        "\u884c\u52a8\u952e", // 144=行动键
        "    ", // 145=
        "\u66f4\u591a\u7cbe\u5f69", // 146=更多精彩
        "\u63a8\u8350\u597d\u53cb" // 147=推荐好友
    };

    // 短字典：菜单/侧边栏标签（“友谊赛”“最好联赛”“世界队”等）。
    public static String[] shortTexts = {
        "\u53cb\u8c0a\u8d5b", // 0=友谊赛
        "\u865a\u62df\u8054\u8d5b", // 1=虚拟联赛
        "\u51a0\u519b\u676f\u8d5b", // 2=冠军杯赛
        "\u6e38\u620f\u4e2d1", // 3=游戏中1
        "\u9a6c\u8d5b", // 4=马赛
        "*\u91cc\u6602", // 5=*里昂
        "\u5df4\u9ece", // 6=巴黎
        "\u6155\u5c3c\u9ed1", // 7=慕尼黑
        "\u4e0d\u83b1\u6885", // 8=不莱梅
        "*\u90fd\u7075", // 9=*都灵
        "\u7f57\u9a6c", // 10=罗马
        "\u7c73\u5170", // 11=米兰
        "\u9a6c\u5fb7\u91cc", // 12=马德里
        "\u5df4\u8428", // 13=巴萨
        "\u74e6\u4f26", // 14=瓦伦
        "\u66fc\u8054", // 15=曼联
        "\u70ed\u523a", // 16=热刺
        "\u897f\u6c49\u59c6", // 17=西汉姆
        "*\u6ce2\u5c14\u56fe", // 18=*波尔图
        "*\u83ab\u65af\u79d1", // 19=*莫斯科
        "\u4e16\u754c\u961f", // 20=世界队
        "\u6b27\u6d32\u961f", // 21=欧洲队
        "IF\u961f", // 22=IF队
        "FF2\u961f", // 23=FF2队
        "\u5bf9\u9635\u5f62\u52bf", // 24=对阵形势
        "\u6392\u540d", // 25=排名
        "\u7ed3\u679c", // 26=结果
        "\u9009\u62e9", // 27=选择
        "\u65b0\u7684\u7403\u961f", // 28=新的球队
        "\u83dc\u5355", // 29=菜单
        "\u6e38\u620f\u4e2d2", // 30=游戏中2
        "\u5236\u4f5c\u4eba\u5458", // 31=制作人员
        "\u83dc\u5355 1", // 32=菜单 1
        "\u83dc\u5355 2", // 33=菜单 2
        "\u83dc\u5355 3", // 34=菜单 3
        "\u63a7\u5236 1", // 35=控制 1
        "\u63a7\u5236 2", // 36=控制 2
        "\u63a7\u5236 3", // 37=控制 3
        "\u63a7\u5236 4", // 38=控制 4
        "\u9635\u578b", // 39=阵型
        "\u6218\u672f", // 40=战术
        "\u9ed8\u8ba4", // 41=默认
        "\u7c7b\u578bA", // 42=类型A
        "\u7c7b\u578bB", // 43=类型B
        "\u7c7b\u578bC", // 44=类型C
        "\u7c7b\u578bD", // 45=类型D
        "\u7c7b\u578bE", // 46=类型E
        "\u6700\u597d\u8054\u8d5b", // 47=最好联赛
        "\u6700\u597d\u676f\u8d5b", // 48=最好杯赛
        "IF\u8054\u8d5b", // 49=IF联赛
        "IF\u676f\u8d5b", // 50=IF杯赛
        "\u9000\u51fa", // 51=退出
        "\u4e0d\u53ef\u7528", // 52=不可用
        "\u6682\u505c", // 53=暂停
        "\u9009\u62e9", // 54=选择
        "\u8054\u8d5b\u7ed3\u675f", // 55=联赛结束
        "\u5956\u52b1", // 56=奖励
        "\u5bf9\u9635\u5f62\u52bf", // 57=对阵形势
        "\u5012\u9709", // 58=倒霉
        "\u4f60\u8d62\u4e86", // 59=你赢了
        "\u5956\u52b1\u7403\u961f", // 60=奖励球队
        "" // 61=
    };

    // 菜单标题（模式选择、球队选择等）。
    public static String[] menuTitles = {
        "\u6a21\u5f0f\u9009\u62e9", // 0=模式选择
        "\u7403\u961f\u9009\u62e9", // 1=球队选择
        "\u7535\u8111", // 2=电脑
        "\u4eca\u5929", // 3=今天
        "\u9009\u9879", // 4=选项
        "\u676f\u8d5b\u4fe1\u606f", // 5=杯赛信息
        "\u8fdb\u7a0b", // 6=进程
        "\u63a7\u5236", // 7=控制
        "\u60a8\u7684\u89c2\u70b9", // 8=您的观点
        "\u7ee7\u7eed", // 9=继续
        "\u5956\u676f\u5ba4", // 10=奖杯室
        "\u6bd4\u8d5b", // 11=比赛
        "\u6211\u7684\u6210\u7ee9", // 12=我的成绩
        "\u8bf4\u660e", // 13=说明
        "\u6bd4\u8d5b\u72b6\u6001", // 14=比赛状态
        "\u5956\u52b1", // 15=奖励
        "\u9000\u51fa", // 16=退出
        "\u8bed\u8a00", // 17=语言
        "\u6e38\u620f\u7ed3\u675f", // 18=游戏结束
        "\u795d\u8d3a", // 19=祝贺
        "", // 20=
        "", // 21=
        "", // 22=
        "\u51b3\u8d5b", // 23=决赛
        "" // 24=
    };

    // 帮助与说明文本：按 infoIndex 选取，以 '\n' 分行。
    public static String[] helpTexts = {
        "\u53cb\u8c0a\u8d5b\u6a21\u5f0f\u5141\u8bb8\u4f60\n\u548c16\u652f\u4e2d\u7684\u4efb\u4f55\u4e00\n\u652f\u7403\u961f\u8fdb\u884c\u53cb\u8c0a\u8d5b", // 0=友谊赛...
        "\u8054\u8d5b\u6a21\u5f0f\u8ba9\u4f60\u6709\u673a\n\u4f1a\u548c10\u652f\u7403\u961f\u8fdb\u884c\n\u8054\u8d5b,\u6ce8\u610f:\u9000\u51fa\u4e00\n\u573a\u5df2\u7ecf\u5f00\u59cb\u7684\u6bd4\u8d5b\n\u4f1a\u81ea\u52a8\u5224\u5b9a\u4e3a0\n\u6bd44\u544a\u8d1f\u3002", // 1=联赛...
        "\u676f\u8d5b\u6a21\u5f0f\u5141\u8bb8\u4f60\u53c2\n\u52a0\u753116\u961f\u7ec4\u6210\u7684\u9526\n\u6807\u8d5b,\u6ce8\u610f:\u9000\u51fa\u4e00\n\u573a\u5df2\u7ecf\u5f00\u59cb\u7684\u6bd4\u8d5b\n\u4f1a\u81ea\u52a8\u5224\u5b9a\u4e3a0\n\u6bd44\u544a\u8d1f\u3002", // 2=杯赛...
        "\u795d\u8d3a, \u4f60\u5df2\u7ecf\u89e3\n\u9501\u4e86\u4e00\u4e2a\u65b0\u7684\u7403\u961f", // 3=祝贺, 你已经解...
        "\u9009\u62e9\u4f60\u7684\u53cb\u8c0a\u8d5b\u5bf9\n\u624b", // 4=选择你的友谊赛对...
        "\u8981\u7ee7\u7eed\u5417?\u9009\u62e9'\u5426'\n\u4f1a\u4e22\u5931\u4e4b\u524d\u7684\u8bb0\u5f55", // 5=要继续吗?选择'否'...
        "\u4f60\u771f\u7684\u8981\u9000\u51fa\u6e38\u620f?", // 6=你真的要退出游戏?
        "\u63095\u4e00\u6b21\u52a0\u901f,\n\u6309\u4e24\u6b21\u6b63\u5e38\u8dd1\u52a8\n\n\u63090\u5c04\u95e8,\n\u6309\u4e24\u6b21\u540a\u95e8\n\n\u6309\u53f3\u8f6f\u952e\u6682\u505c\u6e38\u620f", // 7=按5一次加速,按两...
        "\u75281,2,3,4,6,7,8,9\u6216\n\u65b9\u5411\u952e\u6765\u79fb\u52a8\u7403\u5458\n\n\u63091,2,3,4,6,7,8,9\u6216\n\u65b9\u5411\u952e\u4e24\u6b21\u6765\u5e26\u7403", // 8=用1,2,3,4,6,7,8,9或...
        "\u6709\u7403\u65f6\u6309#\u4f20\u7403,\n\u6309\u4e24\u6b21\u957f\u4f20\n\n\u65e0\u7403\u65f6\u6309#\u5408\u7406\u51b2\u649e\n\u63090\u6ed1\u94f2", // 9=有球时按#传球,...
        "\u73a9\u51a0\u519b\u676f2007,\u7528\n\u624b\u673a\u611f\u53d7\u771f\u5b9e\u8db3\u7403\n\u6bd4\u8d5b\u7684\u523a\u6fc0.", // 10=玩冠军杯2007,用...
        "\u51a0\u519b\u676f\u7684\u5927\u5e55\u518d\u5ea6\n\u62c9\u5f00,\u65e0\u6570\u70ed\u8840\u7403\u8ff7\n\u5df2\u4e3a\u4e4b\u6cb8\u817e.\u5728\u8fd9\u91cc\n\u60a8\u4e0d\u4ec5\u80fd\u4e0e\u7403\u661f\u8fd1\n\u8ddd\u79bb\u63a5\u89e6,\u66f4\u80fd\u4eb2\u8eab\n\u4f53\u9a8c\u7684\u7ade\u6280\u7684\u5feb\u611f", // 11=冠军杯的大幕再度...
        "\u51a0\u519b\u676f,\u53cb\u8c0a\u8d5b\u751a\n\u81f3\u521b\u5efa\u81ea\u5df1\u7684\u7403\u961f\n\u53c2\u52a0\u865a\u62df\u8054\u8d5b\u3002", // 12=冠军杯,友谊赛甚...
        "\u51a0\u519b\u676f2007\n\u624b\u673a\u4e0a\u7684\u8db3\u7403\n\u9955\u992e\u76db\u5bb4\uff01", // 13=冠军杯2007...
        "\u7ade\u8d5b\u7ed3\u675f\u4e86\uff0c\n\u4f60\u5b8c\u6210\u4e86.", // 14=竞赛结束了，...
        "\u4f60\u88ab\u6dd8\u6c70\u4e86\uff0c\n\u518d\u8bd5\u4e00\u6b21.", // 15=你被淘汰了，...
        "\u795d\u8d3a,\u4f60\u8d62\u5f97\u4e86\u7ade\n\u8d5b,\u4f60\u7684\u5956\u676f\u653e\u8fdb\n\u4e86\u4f60\u7684\u5956\u676f\u5ba4", // 16=祝贺,你赢得了竞...
        "\u51a0\u519b\u676f2007\n(c)GameCo 2006\n\u5236\u4f5c\u4eba: K. Example\n\u5f00\u53d1\u8005: R. Sample,\nT. Demo, S. Test\n\u753b\u9762: B. Artist\n\u6e38\u620f\u8bbe\u8ba1: C. Designer\n\u97f3\u6548: D. Sound", // 17=制作人员
        "\u5ba2\u670d\u7535\u8bdd:\n010-55501234\n\n\u5ba2\u670dEMAIL:\nhotline@support.\nexample\n\n\u5f00\u53d1\u5546:\nGAMECO\u516c\u53f8", // 18=客服信息
        "\u6309\u53f3\u8f6f\u952e\u6682\u505c\u6e38\u620f", // 19=按右软键暂停游戏
        "\u75282,4,6,8\u6216\u65b9\u5411\n\u952e\u64cd\u7eb5\u83dc\u5355\u9875\u9762", // 20=用2,4,6,8或方向...
        "\u75284,6\u6216\u65b9\u5411\u952e\n\u6539\u53d8\u9009\u9879\u503c", // 21=用4,6或方向键 改...
        "\u63095\u6216\u786e\u8ba4\u952e\u786e\u8ba4\n\u4f60\u7684\u9009\u62e9\u6216\u8fdb\u5165\u4e0b\n\u4e00\u7ea7\u83dc\u5355", // 22=按5或确认键确认 ...
        "\u60f3\u4f7f\u7528\u8fd9\u652f\n\u4e16\u754c\u9876\u7ea7\u7403\u5458\u6c47\u805a\u7684\n\u7403\u961f\u8fdb\u884c\u6bd4\u8d5b\u5417\uff1f\n\u53ef\u901a\u8fc7\u593a\u5f97\u6bd4\u8d5b\u7684\n\u51a0\u519b\u6765\u83b7\u5f97\u4ed6\u4eec\u3002" // 23=想使用这支 世界顶...
    };

    public static int pendingIndex = -1;    // 不为 -1 时，drawEncoded 改为绘制 dicoTexts[70+pendingIndex]
    public static int screenMode;    // drawSprites 选用的字典（3=dicoTexts，8=shortTexts，14=menuTitles）
    public static int selectedIndex;    // drawSprites 使用的字典索引
    /**
     * Besides the colour, the value picks the drawShadowText style: 0xFF9100 gives the
     * yellow/orange split, 0x000000 a black shadow with white text, and any other value a light
     * blue outline.
     */
    public static int textColor;    // drawLabel/drawSprites 选定的文字颜色
    public static int infoIndex;    // drawEntries 使用的帮助文本索引

    /**
     * The order matters: dataBlock must be loaded and recordIndex reset before loadSection,
     * because loadSection calls selectRecord(0), which reads the record table from dataBlock.
     * Without the reset, a block loaded after an earlier selection of record 0 would keep the old
     * metrics. lineTable is allocated fresh here, so any earlier wrap result is discarded.
     */
    public static final void init(int resourceId) {
        // 加载文本资源，载入字形相关资源并选定记录 0，清空行表。

        dataBlock = ResourceLoader.load(resourceId);
        recordIndex = -1;
        lineTable = new short[256];
        // The resource id is 57 plus the value returned by Engine.readBits(224, 1), so that value
        // picks among consecutive resources starting at 57.
        glyphData = loadSection((57 + Engine.readBits(224, 1)), 0);
    }

    //----------------------------------------------------
    // 资源记录包访问
    //
    // 第 0 字节由 getCount 返回；第 1-2 字节的低 9 位为偏移表项数 n；
    // 自第 3 字节起为各记录 16 位（高字节在前）的起始偏移，数据区起于 5+2n。
    //----------------------------------------------------
    public static final int getRecordLength(byte[] pack, int index) {
        // 返回记录 (index&0x1FF) 的长度：下一记录起始偏移与本记录起始偏移之差。
        int pos;
        int next;

        // The offset table entry for index i sits at 3+2i, and the entry for i+1 follows it.
        // Example: index 4 reads bytes 11-12 as its start and bytes 13-14 as the next start.
        // Because the data area starts at 5+2n, the table holds n+1 offsets, and the extra one
        // supplies the end of the last record.
        pos = ((index & 0x1FF) << 1);
        pos = (pos + 3);
        // The next offset is read first because pos is reused to hold this record's own offset on
        // the following line.
        next = ((pack[pos + 2] & 0xFF) << 8) + (pack[pos + 3] & 0xFF);
        pos = ((pack[pos] & 0xFF) << 8) + (pack[pos + 1] & 0xFF);
        return next - pos;
    }

    /**
     * Stored offsets are relative to the data area. Example: with n = 3 the data area starts at
     * 5+6 = 11, so record 1 with a stored offset of 7 returns 18. Only the low 9 bits of bytes 1-2
     * count toward n.
     */
    public static final int getRecordOffset(byte[] pack, int index) {
        // 返回记录 (index&0x1FF) 的首个字节在包内的偏移：
        // 偏移表中的起始偏移加上数据区起点 5+2n。
        int pos;
        int count;

        pos = ((pack[1] & 0xFF) << 8) + (pack[2] & 0xFF);
        count = pos & 0x1FF;
        pos = ((index & 0x1FF) << 1);
        pos = (pos + 3);
        pos = ((pack[pos] & 0xFF) << 8) + (pack[pos + 1] & 0xFF);
        return pos + (5 + (count << 1));
    }

    /**
     * The byte is returned signed, so header values of 128 or more come back negative.
     */
    public static final int getCount(byte[] pack) {
        // 返回表头第 0 字节的值。
        return pack[0];
    }

    /**
     * The record table at the start of dataBlock uses little-endian 16-bit entries, unlike the
     * big-endian tables of the record packs. Example: index 3 reads bytes 6 and 7. The first two
     * bytes of each record are skipped here, and getEntryAddress returns them instead.
     */
    public static final void selectRecord(int index) {
        // 选定记录 index：经 dataBlock 的记录表（16 位，低字节在前）定位，
        // 取出单元格宽、字符步进、单元格高、行高以及字符表的起始处。
        int entry;
        int record;

        // Repeating a selection is free, but this shortcut relies on dataBlock being unchanged
        // since the last call.
        if( index==recordIndex ) return;
        recordIndex = index;
        entry = index<<1;
        record = ((dataBlock[entry+1] & 0xFF) << 8) + (dataBlock[entry] & 0xFF);
        cellWidth = dataBlock[record+2] & 0xFF;
        charAdvance = dataBlock[record+3] & 0xFF;
        cellHeight = dataBlock[record+4] & 0xFF;
        lineHeight = dataBlock[record+5] & 0xFF;
        dataOffset = record+6;
    }

    /**
     * Reads the two bytes at the start of record index that selectRecord skips, and leaves the
     * current selection and its metrics untouched.
     */
    public static final int getEntryAddress(int index) {
        // 经记录表取得记录 index 的偏移，返回该处的 16 位值（低字节在前）。
        int entry;
        int record;

        entry = (index<<1);
        record = ((dataBlock[entry+1] & 0xFF) << 8) + (dataBlock[entry] & 0xFF);
        return ((dataBlock[record+1] & 0xFF) << 8) + (dataBlock[record] & 0xFF);
    }

    //----------------------------------------------------
    // short[] 文本缓冲区处理
    //----------------------------------------------------
    public static final int insertNumber(int number,short[] char_buffer,int buffer_offset,boolean in_zone,boolean is_replace) {
        // 将 number 的十进制数字写入 char_buffer 的 buffer_offset 处，并移动其后的内容。
        // is_replace 时替换该处的一个字符，否则覆盖同等长度的原有内容。
        // 区起点（in_zone 时为 buffer_offset 所在 32 项区的起点，否则为 0）保存文本长度；返回新长度。
        int zone_start = 0;
        // Zones are 32 shorts wide. Example: buffer_offset 70 with in_zone gives zone_start 64.
        // The text occupies zone_start+1 through zone_start+length, and the length itself is
        // stored at zone_start.
        if( in_zone )
            zone_start = buffer_offset >> 5 << 5;

        // A negative number includes its '-' byte, so it takes one more slot than its digits.
        byte[] digits = (new StringBuffer()).append( number ).toString().getBytes();
        // In overwrite mode, the tail is whatever follows the slots the digits will cover.
        // Example: length 10, zone 0, offset 4, three digits gives 10-4-3+1 = 4 items, copied from
        // positions 7 to 10, so the length stays 10. If the number needs more room than the text
        // has left, the count goes negative and the array allocation throws
        // NegativeArraySizeException.
        int tail_length = char_buffer[zone_start] + zone_start - buffer_offset - digits.length + 1;
        // Replace mode keeps everything after the single replaced slot. Example: length 10, offset
        // 4, number 123 gives a tail of 6 items from positions 5 to 10. They land at 7 to 12, and
        // the new length is 6+4+3-1 = 12.
        if( is_replace )
            tail_length = char_buffer[zone_start] - (buffer_offset - zone_start);

        // The tail is copied out before the digits are written, because in replace mode the digits
        // overwrite the start of the tail.
        short[] tail = new short[tail_length];
        if( is_replace )
            System.arraycopy(char_buffer,buffer_offset+1,tail,0,tail_length);
        else System.arraycopy(char_buffer,buffer_offset+digits.length,tail,0,tail_length);

        for( int i=0; i<digits.length; i++ )
            char_buffer[buffer_offset+i] = (short)digits[i];

        System.arraycopy(tail,0,char_buffer,buffer_offset+digits.length,tail_length);
        // 写回新长度。
        int new_length = tail_length + (buffer_offset - zone_start + digits.length - 1);
        char_buffer[zone_start] = (short)new_length;
        return new_length;
    }

    //----------------------------------------------------
    // 字形代码与字符的转换
    //----------------------------------------------------
    public static final void decodeChars(byte[] packed,int packed_offset,int char_count,short[] decoded_chars,int decoded_offset) {
        // 将 char_count 个字形代码从 packed[packed_offset..] 解码到 decoded_chars[decoded_offset..]。
        int i;

        // The destination index is evaluated before the right-hand side increments i, so code i
        // lands in slot decoded_offset+i.
        i = 0;
        while( i<char_count )
            decoded_chars[decoded_offset+i] = decodeChar(packed[packed_offset+i++] & 0xFF);
    }

    /**
     * Table codes are split around the lowercase range. Codes 36 to 91 use table entry c-36 (0 to
     * 55), and codes 118 to 226 use entry c-62 (56 to 164), so the table stays contiguous.
     * Example: code 118 reads entry 56 at dataOffset+112. Code 45 is tested before the 36-91
     * range, so it always becomes a space and entry 9 is never read. Codes 227 to 255 are returned
     * unchanged.
     */
    public static final short decodeChar(int c) {
        // 将字形代码 c 映射回字符：0-9 为数字、10-35 为大写字母、92-117 为小写字母、45 为空格，
        // 其余（36-91、118-226）从当前记录的字符表（16 位，低字节在前）查出。出错时返回 0。
        try {
            if( c<10 )
                c += 48;
            else if( c<36 )
                c = c - 10 + 65;
            else if( c>=92 && c<=117 )
                c = c - 92 + 97;
            else if( c==45 )
                c = 32;
            else if( c>=36 && c<=91 ) {
                int pos = dataOffset + (c - 36 << 1);
                c = ((dataBlock[pos+1] & 0xFF) << 8) + (dataBlock[pos] & 0xFF);
            } else if( c>=118 && c<=226 ) {
                int pos = dataOffset + (c - 62 << 1);
                c = ((dataBlock[pos+1] & 0xFF) << 8) + (dataBlock[pos] & 0xFF);
            }
        }
        catch( Exception e ) {
            // A table read past the end of dataBlock lands here, so the character becomes 0.
            return 0;
        }

        return (short) c;
    }

    /**
     * The input is masked to 9 bits, so characters above 511 are matched by their low 9 bits only.
     * Example: 'a' gives 92, 'A' gives 10 and '7' gives 7. A match at table entry k gives 36+k,
     * and entries from 56 up gain 26 more. Entry 56 therefore becomes 118, the code decodeChar
     * maps back to that entry.
     */
    public static final int encodeChar(int ch) {
        // 将字符 ch 编码为字形代码（decodeChar 的逆操作）。
        // 字母、数字直接换算，空格为 45；其他字符在当前记录的字符表中查找，
        // 找到返回 36+表项序号（超过 91 时再加 26），找不到返回 45。
        int value;
        int code;

        value = ch & 0x1FF;
        if( value>=97 && value<=122 )
            code = value - 97 + 92;
        else if( value>=65 && value<=90 )
            code = value - 65 + 10;
        else if( value>=48 && value<=57 )
            code = value - 48;
        else {
            if( value!=32 ) {
                int pos = dataOffset;
                int result = 45;
                do {
                    // Table entries are compared as little-endian 16-bit values, the same layout
                    // decodeChar reads.
                    if( value==((dataBlock[pos+1] & 0xFF) << 8) + (dataBlock[pos] & 0xFF) ) {
                        if( (result = 36 + (pos - dataOffset >> 1))>91 )
                            result += 26;
                        return result;
                    }
                    pos += 2;
                } while( pos!=dataBlock.length && (dataBlock[pos] & 0xFF)!=255 );
                return result;
            }
            // Space encodes to 45, the same code wrapLines treats as a break point and decodeChar
            // turns back into a space.
            code = 45;
        }
        return code;
    }

    //----------------------------------------------------
    // 文本绘制
    //----------------------------------------------------
    public static final void drawString(Graphics gda,Image img,int pos_x,int pos_y,String the_str) {
        // 将字符串转为 short[] 后交给 drawEncoded 绘制全部字符。

        short[] tmp = new short[the_str.length()];
        // Each char keeps its full 16-bit value here; drawEncoded and encodeChar later mask it to
        // 9 bits.
        for( int i=0; i<tmp.length; i++ )
            tmp[i] = (short)the_str.charAt(i);

        drawEncoded(gda,img,pos_x,pos_y,tmp,0,tmp.length);
    }

    public static final void drawBytes(Graphics gda,Image img,int pos_x,int pos_y,byte[] str,int start,int length) {
        // byte[] 重载：复制到 short[] 后交给 drawEncoded。
        short[] tmp = new short[str.length];
        // Bytes sign-extend into shorts (0xC8 becomes -56), and the later 0x1FF mask turns that
        // into 456. The whole array is copied, so start still indexes the original positions.
        for( int i=0; i<tmp.length; i++ )
            tmp[i] = (short)str[i];

        drawEncoded(gda,img,pos_x,pos_y,tmp,start,length);
    }

    public static final void drawEncoded(Graphics gda,Image img,int pos_x,int pos_y,short[] chars,int from,int length) {
        // 绘制 chars[from..from+length) 的文本。若干固定格式（本周、名次、N/A、胜负平、比赛结果）
        // 改以中文系统字体绘制；其余逐字经 encodeChar 换成图集单元格（每行 46 格）绘制。
        // pos_x 为 -1 时水平居中。

        if( pendingIndex!=-1 ) {
            // While pendingIndex is set, the passed text is ignored entirely. Valid values are 0
            // to 77, which reach dicoTexts[70] through dicoTexts[147].
            drawShadowText(gda, dicoTexts[70+pendingIndex], pos_x, pos_y, 0xFF9100);
            return;
        }

        char[] temp = new char[length];
        // Masking to 9 bits matches what encodeChar does, so the pattern checks below see the same
        // values the glyph path would encode.
        for( int i=from,ii=0; ii<temp.length; i++,ii++ )
            temp[ii] = (char)(chars[i] & 0x1FF);
            
        // The checks below run in order and the first match wins. Each branch draws a fixed
        // Chinese replacement through drawShadowText and returns, so a matching text never reaches
        // the glyph loop.
        String str = new String( temp );

        // 星期特判
        if( (length>5) && ( str.substring(0,4).equals("WEEK") || str.substring(0,4).equals("SEMA") || str.substring(0,4).equals("WOCH") || str.substring(0,4).equals("SETT") || str.substring(0,4).equals("TYDZ") || (str.substring(0,1).equals("S") && str.substring(2,4).equals("PT")) || (str.substring(0,1).equals("T") && str.substring(2,4).equals("DE")) || (str.substring(0,1).equals("T") && str.substring(3,5).equals("DE")) ) ) {
            // The whole text is replaced, so anything after the matched prefix is not shown. The
            // colour 0x6D6D55 selects the outlined style.
            drawShadowText(gda,"\u672c\u5468",pos_x,pos_y,0x6D6D55);
            return;
        }
        // 名次特判
        if( length>5 && (str.substring(0,5).equals("NUMBE") || str.substring(0,5).equals("NUMER") || str.substring(0,5).equals("NUMME") || str.substring(0,5).equals("LICZB") || (str.substring(0,3).equals("NUM") && str.substring(4,5).equals("NUM")) || (str.substring(0,1).equals("N") && str.substring(2,5).equals("mer")) || str.substring(2,5).equals("SLO")) ) {
            // Only the text after the first ':' is kept. Example: "NUMBER:3" becomes the Chinese
            // prefix followed by "3". Without a colon, indexOf gives -1 and the whole string is
            // kept.
            str = "\u540d\u6b21 \uff1a " + str.substring(str.indexOf(':')+1);
            drawShadowText(gda,str,pos_x,pos_y,0x000000);
            return;
        }
        // N/A特判
        if( str.equals("N/A") ) {
            // The replacement is a single character, drawn 5 pixels to the right of the requested
            // position.
            drawShadowText(gda,"\u65e0",pos_x+5,pos_y,0xFF9100);
            return;
        }
        // 胜/负/平统计 "W:..."
        if( length>2 && str.substring(0,2).equals("W:") ) {
            // The counts are taken from fixed character positions (2-4, 7-9 and from 12 on), so
            // the separators in between are dropped and the input layout must match exactly.
            str = "\u80dc:"+str.substring(2,5)+"\u8d1f:"+str.substring(7,10)+"\u5e73:"+str.substring(12);
            drawShadowText(gda,str,pos_x,pos_y,0xFF9100);
            return;
        }
        // 比赛结果 "AAA-BBB:..."，队名缩写换成中文
        if( length>10 && str.substring(3,4).equals("-") && str.substring(7,8).equals(":") ) {
            // Team codes are read at positions 0-2 and 4-6, with the '-' at 3 and the ':' at 7.
            // Any code not listed is kept as the three Latin letters.
            String teamA = str.substring(0,3);
            if      (teamA.equals("MAR"))
                teamA = "\u9a6c\u8d5b";
            else if (teamA.equals("LYO"))
                teamA = "\u91cc\u6602";
            else if (teamA.equals("PAR"))
                teamA = "\u5df4\u9ece";
            else if (teamA.equals("MUN"))
                teamA = "\u6155\u5c3c\u9ed1";
            else if (teamA.equals("BRM"))
                teamA = "\u4e0d\u6765\u6885";
            else if (teamA.equals("TUR"))
                teamA = "\u90fd\u7075";
            else if (teamA.equals("ROM"))
                teamA = "\u7f57\u9a6c";
            else if (teamA.equals("MIL"))
                teamA = "\u7c73\u5170";
            else if (teamA.equals("MAD"))
                teamA = "\u9a6c\u5fb7\u91cc";
            else if (teamA.equals("BAR"))
                teamA = "\u5df4\u8428";
            else if (teamA.equals("VAL"))
                teamA = "\u74e6\u4f26";
            else if (teamA.equals("MAN"))
                teamA = "\u66fc\u8054";
            else if (teamA.equals("NLO"))
                teamA = "\u70ed\u523a";
            else if (teamA.equals("WLO"))
                teamA = "\u897f\u6c49\u59c6";
            else if (teamA.equals("POR"))
                teamA = "\u6ce2\u5c14\u56fe";
            else if (teamA.equals("MOK"))
                teamA = "\u83ab\u65af\u79d1";
            else if (teamA.equals("WLD"))
                teamA = "\u4e16\u754c";
            else if (teamA.equals("EUR"))
                teamA = "\u6b27\u6d32";
            else if (teamA.equals("IFT"))
                teamA = "IF";
            else if (teamA.equals("FF2"))
                teamA = "FF2";

            String teamB = str.substring(4,7);
            if      (teamB.equals("MAR"))
                teamB = "\u9a6c\u8d5b";
            else if (teamB.equals("LYO"))
                teamB = "\u91cc\u6602";
            else if (teamB.equals("PAR"))
                teamB = "\u5df4\u9ece";
            else if (teamB.equals("MUN"))
                teamB = "\u6155\u5c3c\u9ed1";
            else if (teamB.equals("BRM"))
                teamB = "\u4e0d\u6765\u6885";
            else if (teamB.equals("TUR"))
                teamB = "\u90fd\u7075";
            else if (teamB.equals("ROM"))
                teamB = "\u7f57\u9a6c";
            else if (teamB.equals("MIL"))
                teamB = "\u7c73\u5170";
            else if (teamB.equals("MAD"))
                teamB = "\u9a6c\u5fb7\u91cc";
            else if (teamB.equals("BAR"))
                teamB = "\u5df4\u8428";
            else if (teamB.equals("VAL"))
                teamB = "\u74e6\u4f26";
            else if (teamB.equals("MAN"))
                teamB = "\u66fc\u8054";
            else if (teamB.equals("NLO"))
                teamB = "\u70ed\u523a";
            else if (teamB.equals("WLO"))
                teamB = "\u897f\u6c49\u59c6";
            else if (teamB.equals("POR"))
                teamB = "\u6ce2\u5c14\u56fe";
            else if (teamB.equals("MOK"))
                teamB = "\u83ab\u65af\u79d1";
            else if (teamB.equals("WLD"))
                teamB = "\u4e16\u754c";
            else if (teamB.equals("EUR"))
                teamB = "\u6b27\u6d32";
            else if (teamB.equals("IFT"))
                teamB = "IF";
            else if (teamB.equals("FF2"))
                teamB = "FF2";

            // Everything from the ':' at index 7 onward is kept unchanged after the two translated
            // names. The result is drawn 20 pixels left and 10 pixels lower than the glyph
            // position.
            str = teamA + "-" + teamB + str.substring(7);
            drawShadowText(gda,str,pos_x-20,pos_y+10,0x000000);
            return;
        }

        if( pos_x==-1 )//居中
            pos_x = 28 + ((Engine.screenWidth - length*charAdvance)>>1);

        while( length>0 )//若无文字替换则逐字绘制
        {
            // The glyph code is split into atlas column and row with 46 cells per row. Example:
            // code 50 gives column 4 and row 1, so the source is (4*cellWidth, cellHeight).
            int column = encodeChar(chars[from]);
            column = (column % 46);
            int src_x = (column * cellWidth);
            int src_y = encodeChar(chars[from]);
            src_y = (src_y / 46);
            src_y = (src_y * cellHeight);
            Engine.drawImageRegion(gda,img,pos_x,pos_y,src_x,src_y,cellWidth,cellHeight,0);
            pos_x += charAdvance;
            from += 1;
            length -= 1;
        }
    }

    /**
     * Font.getFont(0, 0, 8) requests the small plain system font. It stays set on gda after this
     * call, and drawParagraph reads its height for line spacing.
     */
    public static final void drawShadowText(Graphics gda,String str,int pos_x,int pos_y,int color) {
        int shade;

        Font font;
        font = Font.getFont(0, 0, 8);
        gda.setFont(font);

        if( color==0xFF9100 ) {// 黑影，上半黄色、下半橙色
            shade = 0x000000;
            gda.setColor(shade);
            int shadow_x = pos_x + 1;
            gda.drawString(str,shadow_x,pos_y,0);
            // The text is drawn twice under two 9-pixel clip bands, each 176 wide, so its upper
            // band shows yellow and its lower band orange. The final setClip replaces any clip the
            // caller had set with 0,0,176,220.
            gda.setClip(pos_x,pos_y - 1,176,9);

            shade = 0xFFFF00;
            gda.setColor(shade);
            gda.drawString(str,pos_x,pos_y - 1,0);
            gda.setClip(pos_x,pos_y - 1 + 9,176,9);

            shade = 0xFF9100;
            gda.setColor(shade);
            gda.drawString(str,pos_x,pos_y - 1,0);
            gda.setClip(0,0,176,220);
        } else if( color==0x000000 ) {// 黑影白字
            gda.setColor(color);
            // The shadow is drawn one pixel right at pos_y, and the white text sits one pixel
            // higher, so the shadow shows to the right and below.
            gda.drawString(str,(pos_x+1),pos_y,0);

            gda.setColor(0xFFFFFF);
            gda.drawString(str,pos_x,(pos_y-1),0);
        } else {// 浅蓝描边
            // Eight copies drawn around (pos_x, pos_y-1) form a one-pixel light blue halo, and the
            // requested colour is then drawn on top at the centre.
            gda.setColor(0xB6DAFF);

            gda.drawString(str,(pos_x+1),pos_y,0);
            gda.drawString(str,(pos_x-1),(pos_y-2),0);
            gda.drawString(str,(pos_x+1),(pos_y-2),0);
            gda.drawString(str,(pos_x-1),pos_y,0);
            gda.drawString(str,(pos_x+1),(pos_y-1),0);
            gda.drawString(str,(pos_x-1),(pos_y-1),0);
            gda.drawString(str,pos_x,(pos_y-2),0);
            gda.drawString(str,pos_x,pos_y,0);

            gda.setColor(color);
            gda.drawString(str,pos_x,(pos_y-1),0);
        }
    }

    //----------------------------------------------------
    // 标签绘制
    //----------------------------------------------------
    public static final void drawLabel(Graphics gda,Image img,int pos_x,int pos_y,byte[] ords,int index,String flag) {
        // 若 flag 等于 "dico"，则根据索引从 dicoTexts 取字典文本并
        // 选取颜色；否则若 flag 等于 "dicos"，从 shortTexts 取短文本。
        // 若文本非空则以系统字体绘制；否则回退为按记录 index 的字形绘制。
        String str = null;

        // Any flag other than "dico" or "dicos" leaves str null, so the label is always drawn from
        // glyphs.
        if( flag.equals("dico") ) {
            str = dicoTexts[index];
            // Dictionary entries 70 to 89 are drawn black while Engine.state is 64, and all other
            // entries get the orange style.
            if( index>=70 && index<=89 && Engine.state==64 ) textColor = 0x000000;
            else textColor = 0xFF9100;
            // In state 32, entry 0 shows the same text as menuTitles[9].
            if( index==0 && Engine.state==32 )
                str = "\u7ee7\u7eed";
        } else if( flag.equals("dicos") ) {
            str = shortTexts[index];
            textColor = 0x000000;
        }

        // Empty dictionary slots and a null str both take the glyph branch below.
        if( str!="" && str!=null ) {
            // When Engine.soundOn equals -16, the passed pos_x is ignored and the text is centred
            // across the screen, 2 pixels right of centre.
            if( Engine.soundOn==-16 )
                pos_x = ((Engine.screenWidth - Font.getFont( 0, 0, 8 ).stringWidth(str))>>1)+2;
            // System-font text is raised 4 pixels compared with where glyphs would be drawn at the
            // same position.
            drawShadowText(gda,str,pos_x,pos_y-4,textColor);
        } else {
            // 文字替换为空则按字形绘制
            int offs = getRecordOffset(ords,index);
            int length = getRecordLength(ords,index);
            drawSprites(gda,img,pos_x,pos_y,ords,offs,length);
        }
    }

    public static final void drawSprites(Graphics gda,Image img,int pos_x,int pos_y,byte[] super_str,int offset,int length) {
        // 按 screenMode 从对应字典取 selectedIndex 的文本，非空时以系统字体绘制
        // （除部分选项外，在 length 个字宽内居中）；否则逐字绘制 super_str[offset..] 的字形代码。

        String str = null;
        int base_x = 0;

        // Any screenMode other than 3, 8 or 14 leaves str null, so drawSprites then always draws
        // glyphs. This also holds for each line drawEntries passes here.
        if( screenMode==3 ) {
            str = dicoTexts[selectedIndex];
            textColor = 0xFF9100;
            base_x = 6;
        } else if( screenMode==8 ) {
            str = shortTexts[selectedIndex];
            textColor = 0x000000;
            base_x = 8;
        } else if( screenMode==14 ) {
            str = menuTitles[selectedIndex];
            textColor = 0x6D6D55;
            base_x = 9;
        }

        if( str!="" && str!=null ) {
            // Dictionary text is centred over the width length glyphs would take, using base_x as
            // the assumed glyph width. Example: mode 8, length 10 and a 50-pixel string add
            // (80-50)/2 = 15 to pos_x. Menu titles and dictionary entries 6-10, 25-57 and 104-108
            // are not shifted.
            if( screenMode!=14 && (screenMode!=3 || (selectedIndex<6 || selectedIndex>10) && (selectedIndex<25 || selectedIndex>57) && (selectedIndex<104 || selectedIndex>108)) )
               pos_x += (base_x*length - Font.getFont( 0, 0, 8 ).stringWidth(str)) / 2;

            // Menu titles, which are the only ones drawn in colour 0x6D6D55 here, are raised 1
            // pixel; the others are raised 4.
            drawShadowText(gda,str,pos_x,pos_y-((textColor==0x6D6D55) ? 1 : 4),textColor);
        } else {
            while( length>0 )
            {
                // Bytes here are atlas codes used directly, without encodeChar, so a byte value of
                // 50 picks column 4 of row 1.
                int src_x = super_str[offset] & 0xFF;
                src_x = (src_x % 46);
                src_x = (src_x * cellWidth);
                int src_y = super_str[offset] & 0xFF;
                src_y = (src_y / 46);
                src_y = (src_y * cellHeight);
                Engine.drawImageRegion(gda,img,pos_x,pos_y,src_x,src_y,cellWidth,cellHeight,0);
                pos_x += charAdvance;
                offset += 1;
                length -= 1;
            }
        }
    }

    //----------------------------------------------------
    // 自动换行与分页绘制
    //
    // lineTable[0]=页数，[1]=行数，[2]=每页行数；自 [3] 起为每行的 (起点, 字符数)，以 -1 结尾。
    //----------------------------------------------------
    public static final void wrapLines(int maxwidth,int maxheight,byte[] ords,int from,int length) {
        // 若区域、文本或起点自上次以来发生变化，则重建 lineTable：按空格（代码 45）断行，
        // 并统计行数、页数及每页行数。

        int key;
        int line_length;
        int used_height;
        int limit;
        int chars_per_line;

        // The cache key combines width, height and start. Only the array reference is compared
        // below, so text changed in place inside the same array, with the same area and start,
        // keeps the old table.
        key = (maxwidth << 24) + (maxheight << 16) + from;

        if( cachedBytes==ords && key==cacheKey )
            return;

        cachedBytes = ords;
        cacheKey = key;
        lineTable[0] = 0;
        lineTable[1] = 0;
        lineTable[2] = 0;

        limit = 3;
        used_height = 0;
        // Integer division, so with maxwidth 100 and charAdvance 8, a line holds 12 characters.
        chars_per_line = maxwidth / charAdvance;// 每行字符数

        // If maxheight is not greater than lineHeight, no line is placed, and the table ends up
        // with zero pages and only the terminator.
        for( ; length>0 && maxheight>lineHeight; length -= line_length ) {
            // 跳过行首空格
            while( ords[from]==45 ) {
                from += 1;
                if( --length<=0 )
                    break;
            }

            if( length<=0 )
                break;

            if( chars_per_line<length ) {
                // 回退到最近的空格处断行
                line_length = chars_per_line;
                // The scan starts one past the line, so a space right after it keeps the full
                // width. Example: with 12 per line and a space at from+8, the scan steps back 4
                // times and the line holds 8 characters. With no space at all, line_length ends at
                // -1, and the line is cut hard at 12.
                int scan = from + chars_per_line;
                while( scan>=from && (ords[scan] & 0xFF)!=45 ) {
                    scan--;
                    line_length--;
                }
                if( line_length<=0 )
                    line_length = chars_per_line;
            } else line_length = length;

            // Starts and counts are stored as shorts, so offsets into ords must stay below 32768.
            lineTable[limit] = (short)from;
            lineTable[limit+1] = (short)line_length;
            limit += 2;

            // The first overflow fixes lines per page at the count already placed. With maxheight
            // 40 and lineHeight 12, the fourth line reaches 48 and sets lineTable[2] to 3. If
            // everything fits on one page, lineTable[2] stays 0. The overflowing line opens the
            // next page, so its height counts there.
            if( (used_height += lineHeight)>maxheight ) {
                used_height = lineHeight;
                lineTable[0]++;
                if( lineTable[2]==0 )
                    lineTable[2] = lineTable[1];
            }
            lineTable[1]++;
            from += line_length;
        }

        // A partly filled last page still counts as a page.
        if( used_height!=0 )
            lineTable[0]++;

        // drawEntries stops at this -1 start.
        lineTable[limit] = -1;
        lineTable[limit+1] = 0;
    }

    /**
     * Example: "ab\ncd" draws "ab" and then "cd" one font height lower. A trailing newline ends
     * the text without drawing an extra empty line. An empty string throws from charAt(0), and
     * every line uses the orange style.
     */
    public static final void drawParagraph(String str,int pos_x,int pos_y,Graphics gda) {
        // 按 '\n' 分行，以当前字体高度为行距逐行绘制。

        Font font;
        font = gda.getFont();

        int lineheight;
        lineheight = font.getHeight();
        int line_y = pos_y;
        int next = 0;
        int length = str.length();

        do {
            int start = next;
            char ch;
            do {
                ch = str.charAt(next++);
            } while( next!=length && ch!='\n' );

            drawShadowText(gda,str.substring(start,ch=='\n' ? next-1 : next),pos_x,line_y,0xFF9100);
            line_y += lineheight;
        } while( next!=length );
    }

    public static final void drawEntries(Graphics gda,Image img,int pos_x,int pos_y,int maxwidth,int maxheight,int alignment,int pageindex) {
        // 若 infoIndex 指向非空帮助文本，则按段落绘制该文本（文本 7、9 先替换按键字符）；
        // 否则按 lineTable 绘制第 pageindex 页，alignment：0=右对齐，1=左对齐，其他=居中（3 时垂直也居中）。
        String str;

        // An infoIndex beyond helpTexts switches drawing to the lineTable pages.
        if( infoIndex>helpTexts.length-1 )
            str = null;
        else if( infoIndex!=7 && infoIndex!=9 )
            str = helpTexts[infoIndex];
        else
            str = applyMark(helpTexts[infoIndex],infoIndex);

        if( str!=null && str!="" ) {
            // Texts 3 and 18 get small horizontal shifts. Texts 17 and 18 start 5 pixels higher,
            // and all others start 4 pixels lower.
            drawParagraph(str,pos_x + (infoIndex==3 ? 25 : infoIndex==18 ? -2 : 0),pos_y + (infoIndex!=17 && infoIndex!=18 ? 4 : -5),gda);
            return;
        }

        // Page indexes start at 0 for the first page.
        if( pageindex>lineTable[0] )
            return;

        // 本页首行在行表中的位置
        int offset = ((pageindex * lineTable[2]) << 1) + 3;

        if( alignment==3 )
            pos_y += (maxheight - lineTable[1]*lineHeight)>>1;

        // A page ends at the terminator or when less than one line of height is left, so a page
        // shows at most maxheight/lineHeight lines. Example: 40/12 gives 3.
        while( lineTable[offset]>=0 && maxheight>=lineHeight ) {
            int line_x;
            switch( alignment ) {
                case 0:
                    // Right alignment subtracts the line's width in glyph advances from the right
                    // edge of the area.
                    line_x = pos_x + maxwidth - lineTable[offset+1]*charAdvance;
                    break;
                case 1:
                    line_x = pos_x;
                    break;
                case 2:
                default:
                    line_x = pos_x + ((maxwidth - lineTable[offset+1]*charAdvance)>>1);
                    break;
            }

            // Lines are drawn from cachedBytes, the array wrapLines last processed, so the table
            // and its text always come from the same wrap call.
            drawSprites(gda,img,line_x,pos_y,cachedBytes,lineTable[offset],lineTable[offset+1]);
            pos_y += lineHeight;
            maxheight -= lineHeight;
            offset += 2;// 逐行
        }
    }

    //----------------------------------------------------
    // 辅助函数
    //----------------------------------------------------
    public static final byte[] loadSection(int resourceId,int record) {
        // 选定记录 record，并返回资源 resourceId 的数据。

        selectRecord(record);
        // The record is selected in the current dataBlock before the resource is loaded; the
        // loaded bytes play no part in the selection.
        byte[] result;
        result = ResourceLoader.load(resourceId);

        return result;
    }

    /**
     * keyChars holds five groups of six characters, one group per replaced key position, and
     * scheme picks the column within each group. Example: scheme 2 puts keyChars[2] '0' and
     * keyChars[8] '5' into text 7. The replacements are made at fixed character positions (1 and
     * 18 in text 7; 4, 20 and 27 in text 9), so those texts must keep their layout.
     */
    public static final String applyMark(String text,int index) {
        // 按 Engine.readBits(202, 1) 选出的方案替换帮助文本 7、9 中的按键字符；
        // 方案为 0 时原样返回。
        char[] keyChars = { '5','5','0','#','0','#','0','#','5','5','#','0','#','0','#','0','5','5','#','0','#','0','5','5','0','#','5','5','#','0' };

        int scheme;
        scheme = Engine.readBits(202,1);
        if( scheme==0 )
            return text;

        if( index==7 ) {
            return text.substring(0,1) + keyChars[scheme] + text.substring(2,18) + keyChars[scheme+6] + text.substring(19);
        } else {
            return text.substring(0,4) + keyChars[scheme+12] + text.substring(5,20) + keyChars[scheme+18] + text.substring(21,27) + keyChars[scheme+24] + text.substring(28);
        }
    }
}
