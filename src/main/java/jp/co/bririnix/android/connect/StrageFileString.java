package jp.co.bririnix.android.connect;

/**
 * @brief ストレージファイル名
 */
public class StrageFileString {

//---------------------------------------------
// Constants
//---------------------------------------------	
  /**
   * ファイル名 アプリ利用履歴Logファイル名
   */
  public static final String USE_APPLI = "useAppli.bin";

  /**
   * ログインユーザーデータ
   */
  public static final String USE_ACCOUNT = "useAccount.bin";


}
