/*
 * Supplies the game's fixed display text as static methods that return strings, char arrays or
 * string arrays, plus a digit table and a color table. Each array-returning method builds a new
 * array on every call, so a caller can change its copy without affecting later calls. Multi-line
 * messages come already split into rows.
 */
package unnamed;

import current.RPGMIDlet;

public final class TextStrings {
  /**
   * The same character as digitChars()[0], the full-width zero.
   */
  public static char zeroDigit;
  
  static {
    zeroDigit = '０';
  }
  
  public static String escapeFailedText() {
    return "無法逃跑";
  }
  
  public static String invalidTargetText() {
    return "無效目標!!";
  }
  
  public static String oneText() {
    return "一";
  }
  
  public static String levelUpText() {
    return "升級";
  }
  
  public static String learnedText() {
    return "習得";
  }
  
  public static String yesText() {
    return "是";
  }
  
  /**
   * Index d holds the full-width form of digit d, so each digit of a value maps straight to
   * chars[digit]. Index 10 holds the ideographic space, usable as padding.
   */
  public static char[] digitChars() {
    char[] chars = new char[11];
    chars[0] = '０';
    chars[1] = '１';
    chars[2] = '２';
    chars[3] = '３';
    chars[4] = '４';
    chars[5] = '５';
    chars[6] = '６';
    chars[7] = '７';
    chars[8] = '８';
    chars[9] = '９';
    chars[10] = '\u3000';
    return chars;
  }
  
  /**
   * Seventeen color ints indexed by position. Entries 1 and 8 share one value, entry 0 has its
   * own, and all the rest share a third value.
   */
  public static int[] colorTable() {
    int[] colors = new int[17];
    colors[0] = 16750848;
    colors[1] = 16776960;
    colors[2] = 13369497;
    colors[3] = 13369497;
    colors[4] = 13369497;
    colors[5] = 13369497;
    colors[6] = 13369497;
    colors[7] = 13369497;
    colors[8] = 16776960;
    colors[9] = 13369497;
    colors[10] = 13369497;
    colors[11] = 13369497;
    colors[12] = 13369497;
    colors[13] = 13369497;
    colors[14] = 13369497;
    colors[15] = 13369497;
    colors[16] = 13369497;
    return colors;
  }
  
  /**
   * Ten rows, with blank padding around the title row. Row 2 is "v" plus the MIDlet-Version
   * application property, read through RPGMIDlet.instance, which must already be set.
   */
  public static String[] versionInfo() {
    String[] lines = new String[10];
    lines[0] = "";
    lines[1] = "花樣少年戀愛學苑";
    lines[2] = "v" + RPGMIDlet.instance.getAppProperty("MIDlet-Version");
    lines[3] = "";
    lines[4] = "";
    lines[5] = "";
    lines[6] = "";
    lines[7] = "";
    lines[8] = "";
    lines[9] = "";
    return lines;
  }
  
  public static String noText() {
    return "否";
  }
  
  /**
   * Each char-array message comes from toCharArray, so a caller may edit the returned array in
   * place.
   */
  public static char[] hasItemMessage() {
    return "您目前有/n項物品了".toCharArray();
  }
  
  /**
   * Thirty-nine rows in groups: a role title, one or two rows of names, and a blank separator row.
   * The last four rows have no blank between them.
   */
  public static String[] creditNames() {
    String[] lines = new String[39];
    lines[0] = "製作總監";
    lines[1] = "張小安";
    lines[2] = "";
    lines[3] = "製作副總監";
    lines[4] = "趙文彬";
    lines[5] = "";
    lines[6] = "主企劃";
    lines[7] = "周家豪";
    lines[8] = "";
    lines[9] = "腳本、企劃協力";
    lines[10] = "許建國";
    lines[11] = "";
    lines[12] = "技術、專案管理";
    lines[13] = "孫立德";
    lines[14] = "";
    lines[15] = "視覺設計";
    lines[16] = "何子軒、郭雅婷";
    lines[17] = "楊佳穎、馮俊傑";
    lines[18] = "";
    lines[19] = "人物原畫";
    lines[20] = "沈曉雯";
    lines[21] = "";
    lines[22] = "音樂";
    lines[23] = "曹雨晴";
    lines[24] = "";
    lines[25] = "主程式";
    lines[26] = "馬德勝、高永福";
    lines[27] = "";
    lines[28] = "測試人員";
    lines[29] = "宋美玲、唐嘉欣";
    lines[30] = "袁詩涵";
    lines[31] = "";
    lines[32] = "行銷";
    lines[33] = "韓淑貞";
    lines[34] = "";
    lines[35] = "範例互動娛樂";
    lines[36] = "股份有限公司";
    lines[37] = "２００９";
    lines[38] = "版權所有";
    return lines;
  }
  
  public static String exitPrompt() {
    return "請按任意鍵離開";
  }
  
  public static char[] noItemMessage() {
    return "您目前沒有這項物品".toCharArray();
  }
  
  /**
   * Seventeen rows: a title, a direction-key block, a blank row, then a number-key block and its
   * notes.
   */
  public static String[] keyHelp() {
    String[] lines = new String[17];
    lines[0] = "按鍵說明";
    lines[1] = "手機導向鍵";
    lines[2] = "上  上移";
    lines[3] = "下  下移";
    lines[4] = "左  左移";
    lines[5] = "右  右移";
    lines[6] = "中  確定";
    lines[7] = "";
    lines[8] = "數字鍵部份";
    lines[9] = "２ 上移";
    lines[10] = "８ 下移";
    lines[11] = "４ 左移";
    lines[12] = "６ 右移";
    lines[13] = "５ 確定";
    lines[14] = "＊ 系統選單";
    lines[15] = "＊ 回上一步";
    lines[16] = "部份手機＊為７";
    return lines;
  }
  
  public static String sellPrompt() {
    return "是否要賣出";
  }
  
  public static char[] tooManyItemsMessage() {
    return "您這項物品太多了".toCharArray();
  }
  
  /**
   * This wrapped message, like the other multi-row messages below, is split into rows of at most
   * nine characters.
   */
  public static String[] finishedMessage() {
    String[] lines = new String[6];
    lines[0] = "恭喜您完成本回攻略";
    lines[1] = "第二章第七回已經結";
    lines[2] = "束。 ";
    lines[3] = "為接續第八回冒險，";
    lines[4] = "現在將為您保存破關";
    lines[5] = "記錄。";
    return lines;
  }
  
  public static String buyPrompt() {
    return "是否要買入";
  }
  
  public static char[] noMoneyMessage() {
    return "您沒有錢喔".toCharArray();
  }
  
  public static String[] saveOverwriteMessages() {
    String[] lines = new String[2];
    lines[0] = "手機內已有破關記錄";
    lines[1] = "是否將舊記錄覆蓋？";
    return lines;
  }
  
  public static String exitGamePrompt() {
    return "請按任意鍵離開遊戲";
  }
  
  public static String[] savedMessage() {
    String[] lines = new String[1];
    lines[0] = "破關記錄已保存！";
    return lines;
  }
  
  public static String musicLabel() {
    return "音樂";
  }
  
  public static String[] tutorialNotice() {
    String[] lines = new String[4];
    lines[0] = "請注意：在進入第八";
    lines[1] = "回之前，請勿刪除本";
    lines[2] = "遊戲，否則進度無法";
    lines[3] = "保存至下一回。！";
    return lines;
  }
  
  public static String volumeLabel() {
    return "音量大小";
  }
  
  public static String[] oldRecordMessage() {
    String[] lines = new String[3];
    lines[0] = "舊記錄未被覆蓋，破";
    lines[1] = "關記錄將維持原來狀";
    lines[2] = "態。";
    return lines;
  }
  
  public static String versionLabel() {
    return "版本說明";
  }
  
  public static String[] memoryLowMessage() {
    String[] lines = new String[1];
    lines[0] = "記憶空間不足";
    return lines;
  }
  
  public static String authorLabel() {
    return "製作人員";
  }
  
  public static String[] readSuccessMessage() {
    String[] lines = new String[1];
    lines[0] = "讀取成功";
    return lines;
  }
  
  public static String helpLabel() {
    return "操作說明";
  }
  
  public static String[] readFailMessage() {
    String[] lines = new String[1];
    lines[0] = "讀取失敗";
    return lines;
  }
  
  public static String backMenuLabel() {
    return "回主選單";
  }
  
  public static String[] noPreviousRecordMessage() {
    String[] lines = new String[1];
    lines[0] = "無法讀取上回記錄";
    return lines;
  }
  
  public static String noRecordMessage() {
    return "記錄檔不存在，請開始一個新的遊戲";
  }
  
  /**
   * Eight rows; row 7 repeats row 0's heading without the trailing colon.
   */
  public static String[] readFailReasons() {
    String[] lines = new String[8];
    lines[0] = "無法讀取的原因：";
    lines[1] = "上回尚未結束";
    lines[2] = "或是";
    lines[3] = "上回遊戲不存在";
    lines[4] = "請檢查你的";
    lines[5] = "遊戲狀態";
    lines[6] = "確認";
    lines[7] = "無法讀取的原因";
    return lines;
  }
  
  public static String quitGameLabel() {
    return "離開遊戲";
  }
  
  /**
   * Seven entries. Entries 0 to 4 and entry 6 carry the same text as musicLabel, volumeLabel,
   * helpLabel, authorLabel, versionLabel and quitGameLabel, so a change to one needs the matching
   * change to the other. Entry 5 has no single-string accessor in this class.
   */
  public static String[] optionLabels() {
    String[] lines = new String[7];
    lines[0] = "音樂";
    lines[1] = "音量大小";
    lines[2] = "操作說明";
    lines[3] = "製作人員";
    lines[4] = "版本說明";
    lines[5] = "儲存進度";
    lines[6] = "離開遊戲";
    return lines;
  }
  
  public static String escapeFailLabel() {
    return "逃跑失敗";
  }
  
  /**
   * Nine labels, each ending in a plus sign so that a number can follow directly.
   */
  public static String[] statBonusLabels() {
    String[] lines = new String[9];
    lines[0] = "體力最大值+";
    lines[1] = "法力最大值+";
    lines[2] = "力量+";
    lines[3] = "體質+";
    lines[4] = "敏捷+";
    lines[5] = "智慧+";
    lines[6] = "命中+";
    lines[7] = "迴避+";
    lines[8] = "術攻+";
    return lines;
  }
  
  public static String escapeSuccessLabel() {
    return "逃跑成功";
  }
  
  public static String allDeadLabel() {
    return "全滅！";
  }
  
  public static String criticalHitLabel() {
    return "會心一擊";
  }
  
  public static String victoryLabel() {
    return "戰鬥勝利！";
  }
  
  /**
   * This prefix and the two below end in a space that separates them from the value printed after
   * them.
   */
  public static String gainedPrefix() {
    return "獲得 ";
  }
  
  public static String expPrefix() {
    return "經驗值 ";
  }
  
  public static String goldPrefix() {
    return "金幣 ";
  }
  
  public static String actingLabel() {
    return "行動中";
  }
  
  public static String targetLabel() {
    return "目標 :";
  }
  
  public static String allyAllLabel() {
    return "我方全體";
  }
  
  public static String enemyAllLabel() {
    return "敵方全體";
  }
}
