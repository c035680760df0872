/*
 * Shows a login-bonus dialog as a single shared instance. The caller passes a drawing helper to
 * initialize, loads the atlas texture with loadImage, calls setScreenSize and setBonusInfo, and
 * then calls open(). After that, update() and draw() run once per frame. update() moves a State
 * machine from Closed to Opening, Opened, Closing and back to Closed, using mCnt as a frame
 * counter and mScale as the dialog's scale. draw() paints a stretched background and then a base
 * panel with digit sprites cut from the atlas, all placed as offsets from the screen centre.
 */
package com.veldevo.daifugou;

import com.veldevo.BsSDK.BsCanvas;
import com.veldevo.BsSDK.BsFile;
import com.veldevo.BsSDK.BsImage;
import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTouchSynchronizer;
import com.veldevo.BsSDK.Rectangle;

/**
 * LoginBonusView
 */
class LoginBonusView {

    /**
     * Created eagerly; the private constructor leaves get() as the only way to reach this object,
     * so all dialog state is shared by every caller.
     */
    final private static LoginBonusView self = new LoginBonusView();
    
    public static LoginBonusView get() {
        return self;
    }
    
    private LoginBonusView() {
    }
    
    // Texture ID
    final private static int IMG_ID_DAY01_0             = 0;
    /**
     * Each digit group holds ten consecutive IDs for the glyphs 0–9, so a group's base plus a
     * digit picks that digit's glyph; NumberType stores these bases.
     */
    final private static int IMG_ID_DAY01_1             = IMG_ID_DAY01_0 + 1;
    final private static int IMG_ID_DAY01_2             = IMG_ID_DAY01_0 + 2;
    final private static int IMG_ID_DAY01_3             = IMG_ID_DAY01_0 + 3;
    final private static int IMG_ID_DAY01_4             = IMG_ID_DAY01_0 + 4;
    final private static int IMG_ID_DAY01_5             = IMG_ID_DAY01_0 + 5;
    final private static int IMG_ID_DAY01_6             = IMG_ID_DAY01_0 + 6;
    final private static int IMG_ID_DAY01_7             = IMG_ID_DAY01_0 + 7;
    final private static int IMG_ID_DAY01_8             = IMG_ID_DAY01_0 + 8;
    final private static int IMG_ID_DAY01_9             = IMG_ID_DAY01_0 + 9;
    final private static int IMG_ID_DAY02_0             = 10;
    final private static int IMG_ID_DAY02_1             = IMG_ID_DAY02_0 + 1;
    final private static int IMG_ID_DAY02_2             = IMG_ID_DAY02_0 + 2;
    final private static int IMG_ID_DAY02_3             = IMG_ID_DAY02_0 + 3;
    final private static int IMG_ID_DAY02_4             = IMG_ID_DAY02_0 + 4;
    final private static int IMG_ID_DAY02_5             = IMG_ID_DAY02_0 + 5;
    final private static int IMG_ID_DAY02_6             = IMG_ID_DAY02_0 + 6;
    final private static int IMG_ID_DAY02_7             = IMG_ID_DAY02_0 + 7;
    final private static int IMG_ID_DAY02_8             = IMG_ID_DAY02_0 + 8;
    final private static int IMG_ID_DAY02_9             = IMG_ID_DAY02_0 + 9;
    final private static int IMG_ID_REWARD_0            = 20;
    final private static int IMG_ID_REWARD_1            = IMG_ID_REWARD_0 + 1;
    final private static int IMG_ID_REWARD_2            = IMG_ID_REWARD_0 + 2;
    final private static int IMG_ID_REWARD_3            = IMG_ID_REWARD_0 + 3;
    final private static int IMG_ID_REWARD_4            = IMG_ID_REWARD_0 + 4;
    final private static int IMG_ID_REWARD_5            = IMG_ID_REWARD_0 + 5;
    final private static int IMG_ID_REWARD_6            = IMG_ID_REWARD_0 + 6;
    final private static int IMG_ID_REWARD_7            = IMG_ID_REWARD_0 + 7;
    final private static int IMG_ID_REWARD_8            = IMG_ID_REWARD_0 + 8;
    final private static int IMG_ID_REWARD_9            = IMG_ID_REWARD_0 + 9;
    final private static int IMG_ID_TODAY_0             = 30;
    final private static int IMG_ID_TODAY_1             = IMG_ID_TODAY_0 + 1;
    final private static int IMG_ID_TODAY_2             = IMG_ID_TODAY_0 + 2;
    final private static int IMG_ID_TODAY_3             = IMG_ID_TODAY_0 + 3;
    final private static int IMG_ID_TODAY_4             = IMG_ID_TODAY_0 + 4;
    final private static int IMG_ID_TODAY_5             = IMG_ID_TODAY_0 + 5;
    final private static int IMG_ID_TODAY_6             = IMG_ID_TODAY_0 + 6;
    final private static int IMG_ID_TODAY_7             = IMG_ID_TODAY_0 + 7;
    final private static int IMG_ID_TODAY_8             = IMG_ID_TODAY_0 + 8;
    final private static int IMG_ID_TODAY_9             = IMG_ID_TODAY_0 + 9;
    /**
     * The two 500x500 panels are chosen by mIsSpecial in draw(); ID 42 is the small patch that
     * draw() stretches over the whole screen.
     */
    final private static int IMG_ID_PREMIUM_BONUS_BASE_A= 40;
    final private static int IMG_ID_PREMIUM_BONUS_BASE_B= 41;
    final private static int IMG_ID_BG_75               = 42;

    /**
     * Source rectangles (x, y, w, h) in the texture atlas, looked up by ID, so an entry's array
     * index must equal its ID constant; reordering entries would draw the wrong glyphs.
     */
    Rectangle[] TextureInfo = {

            // 0-9
        new Rectangle( 1,  1, 18, 21), // Day01 
        new Rectangle( 21,  1, 18, 21),
        new Rectangle( 41,  1, 18, 21),
        new Rectangle( 61,  1, 18, 21),
        new Rectangle( 81,  1, 18, 21),
        new Rectangle( 101, 1, 18, 21),
        new Rectangle( 121, 1, 18, 21),
        new Rectangle( 141, 1, 18, 21),
        new Rectangle( 161, 1, 18, 21),
        new Rectangle( 181, 1, 18, 21),

            // 10-19
        new Rectangle( 201, 1, 16, 20),// Day02
        new Rectangle( 219, 1, 16, 20),
        new Rectangle( 237, 1, 16, 20),
        new Rectangle( 255, 1, 16, 20),
        new Rectangle( 273, 1, 16, 20),
        new Rectangle( 291, 1, 16, 20),
        new Rectangle( 309, 1, 16, 20),
        new Rectangle( 327, 1, 16, 20),
        new Rectangle( 345, 1, 16, 20),
        new Rectangle( 363, 1, 16, 20),

            // 20-29
        new Rectangle( 381, 1, 24, 29),// Reward
        new Rectangle( 407, 1, 24, 29),
        new Rectangle( 433, 1, 24, 29),
        new Rectangle( 459, 1, 24, 29),
        new Rectangle( 485, 1, 24, 29),
        new Rectangle( 511, 1, 24, 29),
        new Rectangle( 537, 1, 24, 29),
        new Rectangle( 563, 1, 24, 29),
        new Rectangle( 589, 1, 24, 29),
        new Rectangle( 615, 1, 24, 29),

            // 30-39
        new Rectangle( 641, 1, 35, 45),// Today
        new Rectangle( 678, 1, 35, 45),
        new Rectangle( 715, 1, 35, 45),
        new Rectangle( 752, 1, 35, 45),
        new Rectangle( 789, 1, 35, 45),
        new Rectangle( 826, 1, 35, 45),
        new Rectangle( 863, 1, 35, 45),
        new Rectangle( 900, 1, 35, 45),
        new Rectangle( 937, 1, 35, 45),
        new Rectangle( 974, 1, 35, 45),

            // 40,41
        new Rectangle( 1,   32, 500, 500), //IMG_ID_PREMIUM_BONUS_BASE_A
        new Rectangle( 503, 48, 500, 500), //IMG_ID_PREMIUM_BONUS_BASE_B

            //42
        new Rectangle( 2,   25, 4, 4), //IMG_ID_BG_75

    };
    
    
    final private static int BasePosX = 0;
    final private static int BasePosY = 0;
    /**
     * Offsets from the screen centre that drawItem adds to mCenterX/mCenterY. The _1, _2 and _3
     * suffixes are the ones, tens and hundreds positions, and their x values decrease so higher
     * digits sit to the left.
     */
    final private static int SpPointTodayX_1 = 14;
    final private static int SpPointTodayX_2 = -21;
    final private static int SpPointTodayX_3 = -56;
    final private static int SpPointTodayY = 0;
    final private static int SpDayTodayX_1 = -60;
    final private static int SpDayTodayX_2 = -78;
    final private static int SpDayTodayX_3 = -96;
    final private static int SpDayTodayY = -42;
    final private static int PointTodayX_1 = -2;
    final private static int PointTodayX_2 = -32;
    final private static int PointTodayX_3 = -64;
    final private static int PointTodayY = -17;
    final private static int PointRewardX_1 = 177;
    final private static int PointRewardX_2 = 155;
    final private static int PointRewardX_3 = 133;
    final private static int PointRewardY = 172;
    final private static int DayNextX_1 = 164;
    final private static int DayNextX_2 = 150;
    final private static int DayNextX_3 = 136;
    final private static int DayNextY = 210;

    final private static int ANCHOR_CENTER = 4;


    /**
     * Measured in update() calls, not in time; each Opening or Closing call advances mCnt by one.
     */
    final private static int DIALOG_OPENING_DURATION = 10;
    final private static int DIALOG_CLOSING_DURATION = 10;
    
    final private static float DIALOG_INITIAL_SCALE  = 0.0f;
    final private static float DIALOG_FINAL_SCALE    = 1.0f;
    

    /**
     * Only update() reads the state, and it changes only through setState, reset and setBonusInfo.
     */
    private State mState = State.Closed;
    /**
     * draw() paints only while this is true: from open() until the closing animation's last step,
     * or until reset().
     */
    private boolean mIsShow = false;
    private boolean mIsInitialized = false;
    private boolean mIsSetBonusInfo = false;
    /**
     * Blocks a second open() after the first, even once the dialog has closed; only reset() or
     * setBonusInfo clears it.
     */
    private boolean mIsOpened = false;
    
    /**
     * Index into the caller's BsImage array; -1 until loadImage is called, and draw() does nothing
     * while it is -1.
     */
    private int mTextureId = -1;
    private Main.BsDrawEx mBsDrawEx = null;
    /**
     * Step counter for the open and close animations; open() and close() restart it at 0.
     */
    private int mCnt = 0;
    /**
     * Scale of the background patch, set by setScreenSize; it stays 1.0 until then.
     */
    private float mFilterScale = 1.0f;
    private float mScale = 1.0f;
    private int mOffsetX = BasePosX;
    private int mOffsetY = BasePosY;
    private int mCenterX = 0;
    private int mCenterY = 0;
    
    //ログインボーナス情報
    boolean mIsSpecial = false;         //特別
    /**
     * Package-visible values that draw() shows as digits; setBonusInfo fills them all at once.
     */
    int mTodayPoint = 0;                //本日
    int mTodayDayCnt = 0;               //本日の獲得日数
    int mNextSpecialPoint = 0;          //次の特別ログインボーナス
    int mNextSpecialDayCnt = 0;         //次の特別ログイン日数

    /** 
     * 初期化.
     * @param bsDrawEx BSキャンバス２D
     * @return 初期化完了
     */
    public boolean initialize(Main.BsDrawEx bsDrawEx) {

        // Returns before storing anything, so mIsInitialized stays false and draw() keeps
        // skipping.
        if(bsDrawEx == null) {
            if(BsLog.isEnable()) {
                BsLog.warning("LoginBonusView", "initialize failed.  bsDrawEx==null");
            }
            return false;
        }

        mBsDrawEx = bsDrawEx;

        // The centre stays at 0,0 until setScreenSize runs, so setScreenSize must follow
        // initialize or items draw around the top-left corner.
        mCnt = 0;
        mCenterX = 0;
        mCenterY = 0;
		mScale = DIALOG_FINAL_SCALE;
        mFilterScale = DIALOG_FINAL_SCALE;

        if(BsLog.isEnable()) {
            BsLog.warning("LoginBonusView", String.format("initialize success. mCenterX = %d mCenterY = %d", mCenterX, mCenterY));
        }

        // Clears any earlier bonus info, so setBonusInfo must be called again before draw() paints
        // anything.
        mIsShow = false;
        mIsSetBonusInfo = false;
        mIsInitialized = true;

        return true;
    }
    
    /** 
     * リセット
     */
    public void reset(){
        // Returns to Closed without animating and lets open() show the dialog again; mCnt is left
        // as it was, since open() and close() restart it.
        mIsOpened = false;
        mScale = DIALOG_FINAL_SCALE;
        mIsShow = false;
        mState = State.Closed;

    }
    
    /** 
     * 画面サイズを設定.
     * @param width  画面横幅
     * @param height 画面縦幅
     */
    public void setScreenSize(final int width, final int height) {
        // Integer division; an odd width such as 1081 gives a centre of 540.
        mCenterX = width / 2;
        mCenterY = height / 2;
        // The background is a 4x4 tile stretched to cover the screen. For a 1080x1920 screen, scaleX
        // is 270 and scaleY is 480; the larger value, 480, is kept so that both axes are covered.
        float scaleX = (float)width / TextureInfo[IMG_ID_BG_75].w;
        float scaleY = (float)height/ TextureInfo[IMG_ID_BG_75].h;
        // 大きい方の倍率を使う
        if(!(scaleX < scaleY)){
            scaleY = scaleX;
        }
        mFilterScale = scaleY;
    }
    
    /** 
     * テクスチャのロード.
     * @param resId ロードするリソースID
     * @param img BsImage変数
     * @param texture_id 設定するテクスチャID
     */
    public boolean loadImage(int resId, BsImage[] img, int texture_id) {
        // The slot is recorded before loading, so mTextureId is set even if the load throws and
        // false is returned. A slot that already holds an image is reused without reading resId.
        mTextureId = texture_id; 
        if(img[mTextureId] == null) {
            try{
                byte[] i_buf = BsFile.loadZipResource(resId);
                img[mTextureId] = BsImage.createCompressedTexture(i_buf, 0, i_buf.length);
            }catch(Exception e){
                BsLog.warning("LoginBonusView", "Create LoginBonusView Texture Error" + e);
                return false;
            }
        }
        return true;
    }
    
    /**
     * ログインボーナス情報をセットする
     *
     * @param special 特別ログイン日以降かどうか
     * @param today_point 本日のログインボーナスポイント
     * @param today_daycnt 本日の獲得日数
     * @param next_special_point 次回の特別ログインボーナスポイント
     * @param next_special_daycnt 次回の特別ログインの日数
     */
    public void setBonusInfo(final boolean special,
                             final int today_point, final int today_daycnt, 
                             final int next_special_point, final int next_special_daycnt) {
        
        mIsSpecial = special;
        mTodayPoint = today_point;
        mTodayDayCnt = today_daycnt;
        mNextSpecialPoint = next_special_point;
        mNextSpecialDayCnt = next_special_daycnt;

        // Marks the data as ready for draw(); the reset() that follows closes any open dialog at
        // once and re-arms open() for the new values.
        mIsSetBonusInfo = true;
        
        reset();
    }

    /**
     * ログインボーナス獲得ダイアログが表示されているかどうかを返す
     *
     * @return 表示中のときはTrue 表示してないときはFALSE
     */
    public boolean isShown() {
        return mIsShow;
    }

    /**
     * 本日のログインボーナス獲得が可能かどうかを返す
     *
     * @return 可能のときはTrue 不可能のときはFALSE
     */
    public boolean isExistLoginBonus() {
        // Zero or negative points count as no bonus; open() uses the same test.
        return (0 < mTodayPoint);
    }

    /** 
     * 更新.
     * @param x タッチ位置のx座標 
     * @param y タッチ位置のy座標 
     * @param touchAction TouchSynchronizerで定義されたTouchイベント 
     */
    public void update(final int x, final int y, final int touchAction) {
        // x and y are not used. Only Opened reacts to touch, closing on a release; Opening and
        // Closing advance one step per call whether or not there is a touch.
        switch(mState) {
        case Opened:
            if (BsTouchSynchronizer.isUpEvent(touchAction)) {
                close();
            }
            break;
        case Opening:
            doOpening();
            break;
        case Closing:
            doClosing();
            break;
        default:
            break;
        }
    }
    
    /** 
     * オープン
     */
    public void open() {

        //既に開いていたら開かない
        //ログインボーナスが無いときは開かない
        if(mIsOpened || mTodayPoint <= 0){
            return;
        }

        // Sets the scale to DIALOG_INITIAL_SCALE so the first frames grow from nothing. mIsOpened
        // then keeps later open() calls from restarting the dialog until reset or setBonusInfo
        // runs.
        mIsShow = true;
        setState(State.Opening);
        mCnt = 0;
        mScale = DIALOG_INITIAL_SCALE;
        mIsOpened = true;
    }
    
    /** 
     * クローズ
     * <br>画面タッチで閉じるが、外部から強制的に閉じることも可。
     */
    public void close() {            
        // Works from any state. Called while Closed, it still plays the closing steps and ends by
        // clearing mIsShow.
        mCnt = 0;
        setState(State.Closing);
    }
    
    /** 
     * オープン処理
     */
    private void doOpening() {

        // s is mCnt divided by the duration, so with a duration of 10, s runs 0.0, 0.1, … 0.9 over
        // the ten updates; the last of them leaves the full scale as the state turns Opened.
        final float s = mCnt /(float)DIALOG_OPENING_DURATION;

        mScale = DIALOG_INITIAL_SCALE + (DIALOG_FINAL_SCALE - DIALOG_INITIAL_SCALE) * s;
        
        mCnt++;
        if (mCnt == DIALOG_OPENING_DURATION) {
            mScale = DIALOG_FINAL_SCALE;
            setState(State.Opened);            
        }
    }

    /** 
     * クローズ処理
     */
    private void doClosing() {

        // Mirrors doOpening: over ten calls s runs 0.0 to 0.9, so mScale falls from 1.0 to 0.1.
        // The last step hides the dialog by clearing mIsShow rather than setting a final scale.
        final float s = mCnt /(float)DIALOG_CLOSING_DURATION;
        mScale = DIALOG_FINAL_SCALE + (DIALOG_INITIAL_SCALE - DIALOG_FINAL_SCALE) * s;
        
        mCnt++;
        if (mCnt == DIALOG_CLOSING_DURATION) {
            mIsShow = false;
            setState(State.Closed);
        }
    }
    
    /** 
     * 描画.
     */
    public void draw() {

        // Skips drawing until a helper, a texture and bonus info are all set and initialize has
        // succeeded; the log lines cover only the first two causes.
        if(mBsDrawEx == null || mTextureId == -1 || !mIsInitialized || !mIsSetBonusInfo) {
            // bsDrawExまで未設定ならインスタンス取得失敗
            // mTextureIdは未設定
            // mIsSetBonusInfoは描画するデータがまだ設定されていないのにDrawが呼ばれている
            if(BsLog.isEnable()){
                if(mBsDrawEx == null) {
                    BsLog.warning("LoginBonusView", "draw() mBsDrawEx==null");
                }
                else if(mTextureId == -1) {
                    BsLog.warning("LoginBonusView", "draw() mTextureId==-1");
                }
                else if(mIsInitialized) { 
                    
                }
            }
            return;
        }

        if(mIsShow) {

            mBsDrawEx.setAlpha(1.0f);
            mBsDrawEx.render(BsCanvas.getGL());
            
            // All items are cut from this one atlas texture.
            mBsDrawEx.setTexture(mTextureId, 1024.0f);
            //75%フィルタ
            drawItem(0, 0, IMG_ID_BG_75);
            mBsDrawEx.ScaledRender(BsCanvas.getGL(),mFilterScale, mCenterX,  mCenterY);
            
            // The normal panel shows today's points, the next special reward and the days until
            // it. The special panel also shows today's day count in Day1 glyphs and places today's
            // points at the Sp positions.
            if(!mIsSpecial){
                drawItem(0, 0, IMG_ID_PREMIUM_BONUS_BASE_A);
                drawNumber(PointTodayX_1, PointTodayY, PointTodayX_2, PointTodayY, PointTodayX_3, PointTodayY, NumberType.Today, mTodayPoint);
                drawNumber(PointRewardX_1, PointRewardY, PointRewardX_2, PointRewardY, PointRewardX_3, PointRewardY, NumberType.Reward, mNextSpecialPoint);
                drawNumber(DayNextX_1, DayNextY, DayNextX_2, DayNextY, DayNextX_3, DayNextY, NumberType.Day2, mNextSpecialDayCnt);
            }
            else{
                drawItem(0, 0, IMG_ID_PREMIUM_BONUS_BASE_B);
                drawNumber(SpPointTodayX_1, SpPointTodayY, SpPointTodayX_2, SpPointTodayY, SpPointTodayX_3, SpPointTodayY, NumberType.Today, mTodayPoint);
                drawNumber(SpDayTodayX_1, SpDayTodayY, SpDayTodayX_2, SpDayTodayY, SpDayTodayX_3, SpDayTodayY, NumberType.Day1, mTodayDayCnt);
                drawNumber(PointRewardX_1, PointRewardY, PointRewardX_2, PointRewardY, PointRewardX_3, PointRewardY, NumberType.Reward, mNextSpecialPoint);
                drawNumber(DayNextX_1, DayNextY, DayNextX_2, DayNextY, DayNextX_3, DayNextY, NumberType.Day2, mNextSpecialDayCnt);
            }
            
            mBsDrawEx.ScaledRender(BsCanvas.getGL(),mScale, mCenterX,  mCenterY);

        }

    }
    
    /** 
     * アイテム描画.
     * @param x 描画位置のx座標
     * @param y 描画位置のy座標
     * @param id TextureInfoのインデックス
     */
    private void drawItem(final int x, final int y, final int id) {

        // On a 1080x1920 screen the centre is 540,960, so the reward's ones digit at
        // PointRewardX_1=177, PointRewardY=172 lands at 717,1132 (with a zero offset).
        final int px = mCenterX + mOffsetX + x;
        final int py = mCenterY + mOffsetY + y;
        final Rectangle tmp = TextureInfo[id];
        mBsDrawEx.draw(px, py, tmp.x, tmp.y, tmp.w, tmp.h, ANCHOR_CENTER);

    }
    
    /** 
     * 数字描画.
     * <br>1の位の数字のみ表示。
     * @param x 描画位置x座標
     * @param y 描画位置y座標
     * @param type 数字区分。Today、Reward、Day1、Day2の4種別のオフセットの数値で表示。
     * @param number 表示する数字
     */
    private void drawNumber (final int x, final int y, final NumberType type, int number) {

        // Keeps only the last digit, so 37 draws 7; a negative number fails the range check and
        // draws nothing.
        if(10 <= number) {
            number = number - (number / 10 * 10);
        }
        if(0 <= number && number <= 9){
            drawItem(x, y, type.getOffset()+number);
        }
    }
    
    /** 
     * 数字描画.
     * <br>2桁までの数字のみ表示。
     * @param x1 描画位置x座標(1の位用)
     * @param y1 描画位置y座標(1の位用)
     * @param x2 描画位置x座標(10の位用)
     * @param y2 描画位置y座標(10の位用)
     * @param type 数字区分。Today、Reward、Day1、Day2の4種別のオフセットの数値で表示。
     * @param number 表示する数字
     */
    private void drawNumber (final int x1, final int y1, 
                             final int x2, final int y2, 
                             final NumberType type, int number) {
        // Reduces the number modulo 100, so 1234 becomes 34, which draws 3 at x2 and 4 at x1. A
        // single digit such as 5 draws only at x1, and 0 draws a 0.
        if(100 <= number) {
            number = number - (number/100*100);
        }
        if(10 <= number && number <= 99){
            drawNumber(x2, y2, type, number/10);
            number = number - (number /10 * 10);
        }
        drawNumber(x1, y1, type, number);        
    }
    
    /** 
     * 数字描画.
     * <br>3桁までの数字のみ表示。
     * @param x1 描画位置x座標(1の位用)
     * @param y1 描画位置y座標(1の位用)
     * @param x2 描画位置x座標(10の位用)
     * @param y2 描画位置y座標(10の位用)
     * @param x3 描画位置x座標(100の位用)
     * @param y3 描画位置y座標(100の位用)
     * @param type 数字区分。Today、Reward、Day1、Day2の4種別のオフセットの数値で表示。
     * @param number 表示する数字
     */
    private void drawNumber(final int x1, final int y1, 
                            final int x2, final int y2, 
                            final int x3, final int y3, 
                            final NumberType type, final int number) {
        // For 205 this draws 2 at x3, then 0 at x2, then 5 at x1, so a zero tens digit is still
        // shown. Numbers above 999 fall through to the two-digit version, so 1234 shows 34.
        if(100 <= number && number <= 999){
            drawNumber(x3, y3, type, number/100);
            int a = number - (number/100*100);
            drawNumber(x2, y2, type, a/10);
            a = a - (a/10*10);
            drawNumber(x1, y1, type, a);
        }
        else{
            drawNumber(x1, y1, x2, y2, type, number);
        }
    }
    
    
    /**
     * The numeric ids go unused by update(), which switches on the constants themselves.
     */
    private enum State {

        Opened (0),
        Opening (1),
        Closed (2),
        Closing (3);
        
        final int id;
        State(int id) { this.id = id;}
        int getId() { return id; }
    }
    
    /**
     * The single place mState is assigned apart from the field's initial value and reset(); each
     * change is logged as a warning when logging is enabled.
     */
    private void setState(State state) {
        mState = state;
        if(BsLog.isEnable()) {
            BsLog.warning("LoginBonusView", "setState = " + state.toString());
        }
    }
    
    
    /**
     * Maps each kind of number to the base ID of its ten-glyph group; drawNumber adds a digit 0–9
     * to that base.
     */
    private enum NumberType{
        
        Today (IMG_ID_TODAY_0),
        Reward (IMG_ID_REWARD_0),
        Day1 (IMG_ID_DAY01_0),
        Day2 (IMG_ID_DAY02_0);
        
        final int offset;
        NumberType(int offset) { this.offset = offset;}
        int getOffset() {return offset;}
    }
}
