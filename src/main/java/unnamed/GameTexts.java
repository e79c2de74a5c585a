/*
 * Supplies the game's fixed Traditional Chinese user-interface text: short labels, prompts, battle
 * and shop messages, menu and stat names, and multi-line screens such as the title, key help,
 * credits and the end-of-chapter save notice. Apart from the title lines, which read the
 * MIDlet-Version property from the running MIDlet, every method returns a literal or an array
 * built from literals. Each array-returning method builds a new array on every call, so a caller
 * can change the result without affecting later calls.
 */
package unnamed;

import current.RPGMIDlet;

import javax.microedition.midlet.MIDlet;

public final class GameTexts {

    static char fullWidthZero = '０';

    /**
     * Entries 0 to 9 are the full-width digits in numeric order, so a digit value d maps to index
     * d; index 10 is a full-width space.
     */
    static char[] fullWidthDigits()
    {
        return new char[] { '０','１','２','３','４','５','６','７','８','９','　' };
    }

    static String yesText()
    {
        return "是";
    }

    static String noText()
    {
        return "否";
    }

    static String exitPrompt()
    {
        return "請按任意鍵離開";
    }

    /**
     * The "/n" stays in the returned characters as written; nothing in this class replaces it.
     */
    static char[] ownedItemMessage()
    {
        return "您目前有/n項物品了".toCharArray();
    }

    static char[] noItemMessage()
    {
        return "您目前沒有這項物品".toCharArray();
    }

    static char[] tooManyItemsMessage()
    {
        return "您這項物品太多了".toCharArray();
    }

    static char[] noMoneyMessage()
    {
        return "您沒有錢喔".toCharArray();
    }

    static String sellConfirmText()
    {
        return "是否要賣出";
    }

    static String buyConfirmText()
    {
        return "是否要買入";
    }

    public static String[] getTitleLines() {
        // third line shows the MIDlet version from the application descriptor
        String version = "v" + ((MIDlet)RPGMIDlet.instance).getAppProperty("MIDlet-Version");
        // Ten entries, with the game title at index 1, the version at index 2 and every other
        // entry empty.
        return new String[] {"", "蒼神錄貳～龍鱗之怒", version, "", "", "", "", "", "", ""};
    }

    public static String[] getStaffCredits() 
    {
        return new String[]{"製作總監","成員A","","製作副總監","成員B","","主企劃","成員C","","戰鬥企劃","成員D","",
                    "技術、專案管理","成員E","","視覺總監","成員F","","視覺設計","成員F、成員G","成員H、成員I","",
                    "人物設定","成員J","","主程式","成員K、成員L","","音樂","成員M、成員N","","測試人員","成員O、成員P",
                    "成員Q","","測試協力","成員R","","行銷","成員S、成員T","成員U、成員V","","範例數位娛樂",
                    "股份有限公司","成員W 请勿外传","版權所有"};
    }

    public static String[] getKeyHelp()
    {
        // Twenty lines. Headings sit at index 0 (key help), 1 (direction keys) and 11 (number
        // keys), and empty strings act as blank spacer lines.
        String[] arrayStr =
        {
          "按鍵說明", "手機導向鍵", "上  上移", "下  下移", "左  左移", "右  右移", "中  確定", "", 
          "右功能鍵", "系統選單及回上一步", "", "數字鍵部份", "２ 上移", "８ 下移", "４ 左移",
          "６ 右移", "５ 確定", "＊ 系統選單", "＊ 回上一步", "部份手機＊為７"
        };
        
        return arrayStr;
    }

    public static int[] getColors() 
    {
        // Twenty values, the same count as getKeyHelp: orange at index 0, yellow at indexes 1 and
        // 11, and white everywhere else. Read index by index against getKeyHelp, the headings get
        // colour and the body lines stay white.
        return new int[]{
          0xFF9900, 0xFFFF00, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
          0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFF00, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
          0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF
        };
    }

    static String[] getEndingMessages() {
        // Sentences are split into lines of at most nine characters, so a single word can continue
        // on the next entry. The same applies to the overwrite prompt, warning and keep-record
        // texts below.
        return new String[]{
          "恭喜您完成本篇攻略", "蒼神錄二．上篇已經", "結束。 ", "為接續下篇的冒險，", "現在將為您保存破關", "記錄。"
        };
    }

    static String[] getOverwritePrompt() 
    {
       return new String[]{
          "手機內已有破關記錄", "是否將舊記錄覆蓋？"
       };
    }

    static String[] getSavedMessage() 
    {
       return new String[]{
          "破關記錄已保存！"
       };
    }

    static String[] getWarningLines() 
    {
        return new String[]{
           "請注意：在進入下篇", "之前，請勿刪除本遊", "戲，否則進度會無法", "保存至下一回。！"
        };
    }

    static String[] getKeepRecordLines() 
    {
        return new String[]{
           "舊記錄未被覆蓋，破", "關記錄將維持原來狀", "態。"
        };
    }

    static String exitGameText()
    {
        return "請按任意鍵離開遊戲";
    }

    static String musicText()
    {
        return "音樂";
    }

    static String volumeText()
    {
        return "音量大小";
    }

    static String versionInfoText()
    {
        return "版本說明";
    }

    static String creditsText()
    {
        return "製作人員";
    }

    static String controlsText()
    {
        return "操作說明";
    }

    static String mainMenuText()
    {
        return "回主選單";
    }

    static String[] storageFullMessage()
    {
        return new String[] { "記憶空間不足" };
    }

    static String[] loadSuccessMessage()
    {
        return new String[] { "讀取成功" };
    }

    static String[] loadFailMessage()
    {
        return new String[] { "讀取失敗" };
    }

    static String[] loadLastFailMessage()
    {
        return new String[] { "無法讀取上回記錄" };
    }

    static String noSaveFileMessage()
    {
        return "記錄檔不存在，請開始一個新的遊戲";
    }

    static String exitGameLabel()
    {
        return "離開遊戲";
    }

    public static String escapeFailText()
    {
        return "逃跑失敗";
    }

    public static String escapeSuccessText()
    {
        return "逃跑成功";
    }

    public static String wipeOutText()
    {
        return "全滅！";
    }

    public static String criticalHitText()
    {
        return "會心一擊";
    }

    public static String battleWonText()
    {
        return "戰鬥勝利！";
    }

    public static String obtainedText()
    {
        // The trailing space in this label and in expText and goldText separates it from whatever
        // text follows it.
        return "獲得 ";
    }

    public static String expText()
    {
        return "經驗值 ";
    }

    public static String goldText()
    {
        return "金幣 ";
    }

    public static String getActionName(int action)
    {
        String name = null;
        // Any action code outside 0 to 4, including a negative one, falls through to default and
        // returns null.
        switch(action)
        {
        default:
          break;

        case 0:
            name = "一般攻擊";
            break;

        case 1:
            name = "使用技能";
            break;

        case 2:
            name = "使用物品";
            break;

        case 3:
            name = "逃離戰鬥";
            break;

        case 4:
            name = "自動攻擊";
            break;
        }
        return name;
    }

    public static String targetLabel()
    {
        return "目標 :";
    }

    public static String allyAllLabel()
    {
        return "我方全體";
    }

    public static String enemyAllLabel()
    {
        return "敵方全體";
    }

    public static String cannotEscapeText()
    {
        return "無法逃跑";
    }

    public static String invalidTargetText()
    {
        return "無效目標!!";
    }

    public static String levelTooLowText()
    {
        return "等級不足無法裝備";
    }

    public static String useEquipMessage()
    {
        return "請用裝備功能。";
    }

    public static String chooseTargetText()
    {
        return "要對誰使用？";
    }

    public static String noneText()
    {
        return "無";
    }

    public static String unequipText()
    {
        return "卸下";
    }

    public static String[] getPriorityNames()
    {
        // Six equipment-priority names, ordered weapon, head, body, accessory, ring, item.
        return new String[] { "武器優先", "頭部優先", "身體優先", "飾品優先", "戒指優先", "道具優先" };
    }

    public static String[] getMenuItems()
    {
        // Seven entries. The first five are the same strings returned by musicText, volumeText,
        // controlsText, creditsText and versionInfoText, and the last matches exitGameLabel.
        return new String[] { "音樂", "音量大小", "操作說明", "製作人員", "版本說明", "儲存進度", "離開遊戲" };
    }

    public static String oneText()
    {
        return "一";
    }

    public static String levelUpText()
    {
        return "升級";
    }

    public static String[] getStatNames()
    {
        // Nine stat labels, each ending in "+" so that a numeric bonus can be appended directly.
        return new String[] { "體力最大值+", "法力最大值+", "力量+", "體質+", "敏捷+", "智慧+", "命中+", "迴避+", "術攻+" };
    }

    public static String learnedText()
    {
        return "習得";
    }

}
