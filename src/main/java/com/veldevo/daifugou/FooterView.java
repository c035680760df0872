/*
 * Draws a row of footer menu buttons and turns touches on them into listener calls, all through
 * the one instance from get(). initialize must run first: it stores the screen centre and builds
 * one Item per ItemType with its icon cut from TextureInfo, and until it succeeds setListener,
 * setFooterType, update and draw do nothing. setFooterType, and setMember through it, choose which
 * Items show, always ending with OPTION, and place them in a row below the centre. update feeds
 * touch events to the shown Items, and draw needs loadImage to have set a texture slot first.
 */
package com.veldevo.daifugou;

import com.veldevo.BsSDK.BsCanvas;
import com.veldevo.BsSDK.BsFile;
import com.veldevo.BsSDK.BsImage;
import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTouchSynchronizer;
import com.veldevo.BsSDK.Rectangle;

import java.util.ArrayList;

class FooterView {
	/**
	 * Indices into TextureInfo. BUTTON00 and BUTTON01 are the normal and pressed backgrounds at
	 * 120 wide, and the _96 pair is the same at 96 wide; the ICON entries are 84-wide icon
	 * cut-outs.
	 */
	static final int IMG_ID_MENU_BUTTON01 = 2;
	static final int IMG_ID_MENU_BUTTON00 = 0;
	static final int IMG_ID_MENU_BUTTON00_96 = 1;
	static final int IMG_ID_MENU_BUTTON01_96 = 3;
	static final int IMG_ID_MENU_ICON_LOGIN = 10;
	static final int IMG_ID_MENU_ICON_TWITTER = 12;
	static final int IMG_ID_MENU_ICON_AVA = 4;
	static final int IMG_ID_MENU_ICON_APP = 6;
	static final int IMG_ID_MENU_ICON_OPT = 8;
	static final int IMG_ID_MENU_ICON_REGIST = 9;
	static final int IMG_ID_MENU_ICON_SIT = 7;
	static final int IMG_ID_MENU_ICON_PLA = 5;
	static final int IMG_ID_MENU_ICON_PROF = 11;
	static final int IMG_ID_MENU_ICON_SHOP = 13;
	static final int IMG_ID_MENU_ICON_TAKEOVER = 14;
	static final int IMG_ID_MENU_ICON_PRIZE = 15;
	
	// アンカー
	private static final int ANCHOR_CENTER = 4;
	
	// 表示オフセット
	private static final int ItemOffsetPosY = 369;
	/**
	 * X offsets from the centre, picked by how many Items show; the steps of 120 and 96 match the
	 * widths of the two background sizes, so the buttons sit edge to edge.
	 */
	private static final int[] ItemOffsetPosX_4 = { -180,-60,60,180 };
	private static final int[] ItemOffsetPosX_5 = { -192,-96,0,96,192 };

	/**
	 * Created when the class loads; get() hands out this one instance.
	 */
	private static final FooterView self;
	static {
		self = new FooterView();
	}
	
	/********************************
	 * Public Definiton
	 *******************************/
	public enum FooterType {
		AVATAR(0),
		NOAVATAR(1),
		SMARTPASS_AVATAR(2),
		SMARTPASS_NOAVATAR(3),
		;
		private final int id;
		FooterType(int id) {
			this.id = id;
		}
		public int getInt() {
			return (id);
		}
	};
	
	/**
	 * Each id is the index of its Item in mMenuItems; MAX is the array length (11) and has no Item
	 * of its own.
	 */
	public enum ItemType {
		REGIST(0),
		LOGIN (1),
		AVATAR(2),
		PROFILE(3),
		HOWTO(4),
		APPCATALOG(5),
		SITE (6),
		OPTION(7),
		SHOP(8),
		TAKEOVER(9),
		PRIZE(10),
		MAX(11)
		;
		private final int id;
		ItemType(int id) {
			this.id = id;
		}
		public int getInt() {
			return (id);
		}
	};
	
	/********************************
	 * Public static Function
	 *******************************/
	public static FooterView get() {
		return (self);
	}
	
	/**
	 * Time in milliseconds of the last accepted press, shared by all callers; update rejects a
	 * press on an Item that comes within 1000 ms of it.
	 */
	public static long lFooterTouchTime = 0;
	/**
	 * Set when update rejects a press; from then on update returns 1000 for every event until an
	 * up event clears it.
	 */
	public static boolean bTouchFlag = false;
	
	
	/********************************
	 * Public Function
	 *******************************/
	public void initialize(int i_display_width, int i_display_height, Main.BsDrawEx drawEx) {
		
		// A null drawEx leaves mMenuItems null, which makes setListener, setFooterType, update and
		// draw return without effect.
		if(drawEx == null) {
			if(BsLog.isEnable()) BsLog.warning("FooterView", "initialize failed.  bsDraw==null");
			return;
		}
		// The centre anchors the row; for example 720x1280 gives 360,640.
		mCenterX = i_display_width / 2;
		mCenterY = i_display_height / 2;
		mBsDrawEx = drawEx;
		
		// One Item per ItemType id, with no listener and no position until setListener and
		// setFooterType run.
		mMenuItems = new Item[ItemType.MAX.getInt()];
		for(int i = 0; i < mMenuItems.length; i++) {
			mMenuItems[i] = new Item();
		}
		mMenuDrawItems = new ArrayList<Item>();

		
		// The icon rectangle is also each Item's hit area in isContain; an Item left without one
		// is neither drawn nor touchable.
		setRectangle(ItemType.AVATAR, TextureInfo[IMG_ID_MENU_ICON_AVA]);
		setRectangle(ItemType.HOWTO, TextureInfo[IMG_ID_MENU_ICON_PLA]);
		setRectangle(ItemType.APPCATALOG, TextureInfo[IMG_ID_MENU_ICON_APP]);
		setRectangle(ItemType.SITE, TextureInfo[IMG_ID_MENU_ICON_SIT]);
		setRectangle(ItemType.OPTION, TextureInfo[IMG_ID_MENU_ICON_OPT]);
		setRectangle(ItemType.REGIST, TextureInfo[IMG_ID_MENU_ICON_REGIST]);
		setRectangle(ItemType.LOGIN, TextureInfo[IMG_ID_MENU_ICON_LOGIN]);
		setRectangle(ItemType.PROFILE, TextureInfo[IMG_ID_MENU_ICON_PROF]);
		setRectangle(ItemType.SHOP, TextureInfo[IMG_ID_MENU_ICON_SHOP]);
		setRectangle(ItemType.TAKEOVER, TextureInfo[IMG_ID_MENU_ICON_TAKEOVER]);
		setRectangle(ItemType.PRIZE, TextureInfo[IMG_ID_MENU_ICON_PRIZE]);
		
		
		if(BsLog.isEnable()) BsLog.warning("FooterView", String.format("initialize success. mCenterX = %d mCenterY = %d", mCenterX, mCenterY));
	}
	
	/**
	 * Loads the compressed texture resource into bsImage at slot i_tex_id only when that slot is
	 * empty, so an image already there is reused and the result stays true. The slot is stored for
	 * draw either way; an exception while loading is logged and makes the result false.
	 */
	public boolean loadImage(int IMG_ID_TEXTURE,BsImage[] bsImage, int i_tex_id) {
		boolean bLoadSuccess = true;

		mTextureId = i_tex_id;
		if( bsImage[mTextureId] == null ) {
			try {				
				// 画像をロード
				byte[] i_buf = BsFile.loadZipResource(IMG_ID_TEXTURE);
				bsImage[mTextureId] = BsImage.createCompressedTexture(i_buf, 0, i_buf.length);
			}catch(Exception e) {
				bLoadSuccess = false;
				BsLog.warning("FooterView", "CreateFooterView Texture Error"+e);
			}
		}
		return(bLoadSuccess);
	}
	/**
	 * Replaces the callback that Item.doListener runs when update sees a completed tap; does
	 * nothing before initialize.
	 */
	public void setListener(ItemType i_type, OnFooterClickListener listener) {
		if(mMenuItems != null) {
			Item item = mMenuItems[i_type.getInt()];
			if(item != null) { item.setListener(listener); }
		}
	}

	/**
	 * Rebuilds the shown list from scratch on each call. With OPTION included, AVATAR gives five
	 * Items in both member states, NOAVATAR four for members and five otherwise, and both
	 * SMARTPASS types four.
	 */
	public void setFooterType(FooterType i_footerType) {
		if(mMenuItems != null) {
			mFooterType = i_footerType;
			mMenuDrawItems.clear();
			switch(mFooterType) {
			case AVATAR:
				// mIsMember picks between the member and non-member sets; setMember re-runs this
				// method when it changes.
				if( mIsMember ) {
					mMenuDrawItems.add(mMenuItems[ItemType.AVATAR.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.TAKEOVER.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.APPCATALOG.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.SITE.getInt()]);
				} else {
					mMenuDrawItems.add(mMenuItems[ItemType.REGIST.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.LOGIN.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.AVATAR.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.TAKEOVER.getInt()]);
				}
				break;
			case NOAVATAR:
				if( mIsMember ) {
					mMenuDrawItems.add(mMenuItems[ItemType.TAKEOVER.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.APPCATALOG.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.SITE.getInt()]);
				} else {
					mMenuDrawItems.add(mMenuItems[ItemType.REGIST.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.LOGIN.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.TAKEOVER.getInt()]);
					mMenuDrawItems.add(mMenuItems[ItemType.APPCATALOG.getInt()]);
				}
				break;
				
			case SMARTPASS_AVATAR:
				mMenuDrawItems.add(mMenuItems[ItemType.PROFILE.getInt()]);
				mMenuDrawItems.add(mMenuItems[ItemType.HOWTO.getInt()]);
				mMenuDrawItems.add(mMenuItems[ItemType.APPCATALOG.getInt()]);
				break;
				
			case SMARTPASS_NOAVATAR:
				mMenuDrawItems.add(mMenuItems[ItemType.HOWTO.getInt()]);
				mMenuDrawItems.add(mMenuItems[ItemType.APPCATALOG.getInt()]);
				mMenuDrawItems.add(mMenuItems[ItemType.SITE.getInt()]);
				break;
			}
			// OPTION is added in every case, so it is always the rightmost button.
			mMenuDrawItems.add(mMenuItems[ItemType.OPTION.getInt()]);
			int[] ItemPosFormat;
			// Four Items use the 120-wide layout, anything else the 96-wide one. Example with
			// centre x 360: four Items land at x 180, 300, 420, 540; five land at 168, 264, 360,
			// 456, 552.
			if(mMenuDrawItems.size() == 4) {
				ItemPosFormat = ItemOffsetPosX_4;
				mRectItemBG = TextureInfo[IMG_ID_MENU_BUTTON00];
				mRectItemBGPush = TextureInfo[IMG_ID_MENU_BUTTON01];
			} else {
				ItemPosFormat = ItemOffsetPosX_5;
				mRectItemBG = TextureInfo[IMG_ID_MENU_BUTTON00_96];
				mRectItemBGPush = TextureInfo[IMG_ID_MENU_BUTTON01_96];
			}
			
			// Offsets are handed out in list order, left to right.
			int cnt = 0;
			for(Item item : mMenuDrawItems) {
				if(item != null) {
					item.setPos(mCenterX + ItemPosFormat[cnt], mCenterY + ItemOffsetPosY);
					cnt++;
				}
			}
		}
	}

	/**
	 * Only a real change triggers a rebuild.
	 */
	public void setMember(boolean i_is_member) {
		if(mIsMember != i_is_member) {
			mIsMember = i_is_member;
			
			// FooterView更新. Before the first setFooterType there is no layout yet; that call
			// builds it with the new value.
			if(mFooterType != null) {
				setFooterType( mFooterType );
			}
		}
	}
	/**
	 * Returns the position in mMenuDrawItems of the Item whose listener fired (not its ItemType
	 * id), 1000 while a press is being ignored, or -1 otherwise, including before initialize.
	 */
	public int update(int i_touchx, int i_touchy, int i_action) {
		if(mMenuDrawItems==null) return(-1);
		// While a rejected press is held, every event is swallowed; the up event that ends it also
		// returns 1000.
		if (bTouchFlag) {
			if (BsTouchSynchronizer.isUpEvent(i_action))
				bTouchFlag = false;
			return (1000);
		}

		int ret = -1;
		for (int i = 0, len = mMenuDrawItems.size(); i < len; i++) {
			Item item = mMenuDrawItems.get(i);

			if (item != null) {
				// A down event is checked against each shown Item; icons are 84 wide and at least
				// 96 apart, so one press hits at most one.
				if (BsTouchSynchronizer.isDownEvent(i_action)) {
					if (item.isContain(i_touchx, i_touchy)) {
						// 前回のタッチから1秒以内なら入力を無視する
						if (lFooterTouchTime >= System.currentTimeMillis()
								- 1000L)
						{
							// Example: last press at 5000 ms and a new press at 5800 ms gives 5000
							// >= 4800, so it is rejected; at 6100 ms, 5000 >= 5100 fails and the
							// press goes through.
							bTouchFlag = true;
							return (1000);
						}
						// Selected marks where the press began; focus switches Item.draw to the
						// pressed background.
						item.setSelected(true);
						item.setFocus(true);
						lFooterTouchTime = System.currentTimeMillis();
					}
				} else if (BsTouchSynchronizer.isUpEvent(i_action)) {
					item.setFocus(false); // タッチをやめた段階でフォーカスを消す

					// Fires only when the release lands on the Item the press started on; firing
					// clears every Item and ends the loop, so one release fires at most one
					// listener.
					if (item.isSelected() && item.isContain(i_touchx, i_touchy)) {
						item.doListener();
						unselectedAll();
						ret = i;
						break;
					}
				} else if (BsTouchSynchronizer.isMoveEvent(i_action)
						&& item.isSelected()) {
					// 選択時フラグが立っている時のみ、フォーカスを移動中に変更する
					item.setFocus(item.isContain(i_touchx, i_touchy));
				}
			}
		}

		return ret;
	}
	
	/**
	 * Binds the texture slot from loadImage, queues background and icon for each shown Item
	 * through mBsDrawEx, then renders the batch and clears it for the next frame.
	 */
	public void draw() {
		if(mMenuDrawItems == null || mBsDrawEx == null || mTextureId == -1) {
			if(BsLog.isEnable()) BsLog.warning("FooterView", "draw() mMenuDrawItems==null || mBsDrawEx==null || mTextureId==-1 ");
			return;
		}

		mBsDrawEx.setTexture(mTextureId, 512.0f);
		
		for(Item item : mMenuDrawItems) {
			if(item != null) item.draw();
		}
		mBsDrawEx.render(BsCanvas.getGL());
		mBsDrawEx.clear();
	}
	
	/**
	 * Skips a null rectangle and any call made before initialize.
	 */
	private void setRectangle(ItemType i_type, Rectangle i_rect) {
		if(mMenuItems != null && i_rect != null) {
			Item item = mMenuItems[i_type.getInt()];
			if(item != null) { item.setRectangle(i_rect); }
		}
	}

	/**
	 * Resets both flags on every shown Item after a tap has fired.
	 */
	private void unselectedAll() {
		for(Item item : mMenuDrawItems) {
			if(item != null) {
				item.setFocus(false);
				item.setSelected(false);
			}
		}
	}

	/********************************
	 * Private Definition
	 *******************************/
	class Item {
		ItemType type;
		Rectangle rect;
		OnFooterClickListener listener;
		boolean isSelected;
		boolean isFocus;
		int px;
		int py;
		
		public Item() {
			isSelected = false;
			isFocus = false;
			rect = null;
			listener = null;
			px = py = 0;
		}
		
		/**
		 * Draws the background first, the pressed one while focused, then the icon at the same
		 * centre.
		 */
		public void draw() {
			if(rect == null) {
				return;
			}
			if(isFocus) {
				mBsDrawEx.draw(px, py, mRectItemBGPush.x, mRectItemBGPush.y, mRectItemBGPush.w, mRectItemBGPush.h, ANCHOR_CENTER);
			} else {
				mBsDrawEx.draw(px, py, mRectItemBG.x, mRectItemBG.y, mRectItemBG.w, mRectItemBG.h, ANCHOR_CENTER);	
			}
			
			mBsDrawEx.draw(px, py, rect.x, rect.y, rect.w, rect.h, ANCHOR_CENTER);
		}
		
		/**
		 * Hit test on the icon size, edges included, built in the one mRectTemp shared by all
		 * Items. Example: an 84x61 icon at 360,1009 accepts x 318 to 402 and y 979 to 1040.
		 */
		public boolean isContain(int x, int y) {
			boolean ret = false;
			if(rect != null) {
				mRectTemp.set(px - (rect.w >> 1), py - (rect.h >> 1), rect.w, rect.h);
				if(x >= mRectTemp.x && x <= (mRectTemp.x + mRectTemp.w) && 
						y >= mRectTemp.y && y <= (mRectTemp.y + mRectTemp.h) ) {
					ret = true;
				}
			}
			return ret;
		}
		public void doListener() {
			if(listener != null) {
				listener.onClick();
			}
		}
		public void setType(ItemType i_type) {
			type = i_type;
		}
		public void setRectangle(Rectangle i_rect) {
			rect = i_rect;
		}
		public void setListener(OnFooterClickListener i_listener) {
			listener = i_listener;
		}
		public void setPos(int i_px, int i_py) {
			px = i_px;
			py = i_py;
		}
		public void setSelected(boolean i_isSelected) {
			isSelected = i_isSelected;
		}
		public void setFocus(boolean i_isFocus) {
			isFocus = i_isFocus;
		}
		public boolean isSelected() {
			return (isSelected);
		}
	} // end class Item
	
	/********************************
	 * Private Variable
	 *******************************/

	private Rectangle mRectTemp = new Rectangle();
	/**
	 * Set by setFooterType to the background pair that matches the layout width; null until then,
	 * while no Item is shown.
	 */
	private Rectangle mRectItemBG = null;
	private Rectangle mRectItemBGPush = null;
	
	private int mCenterX = 0;
	private int mCenterY = 0;
	
	private Item[] mMenuItems = null;
	private ArrayList<Item> mMenuDrawItems = null;
	/**
	 * Null until the first setFooterType; setMember checks it before rebuilding.
	 */
	private FooterType mFooterType;
	
	private Main.BsDrawEx mBsDrawEx = null;
	/**
	 * -1 means no texture slot yet, and draw then skips.
	 */
	private int mTextureId = -1;
	private boolean mIsMember = false;
	
	/**
	 * Sub-rectangles of the footer texture as x, y, width, height, indexed by the IMG_ID
	 * constants.
	 */
	Rectangle[] TextureInfo = { 
			new Rectangle(1, 1, 120, 61),
			new Rectangle(123, 1, 96, 61), 
			new Rectangle(221, 1, 120, 61),
			new Rectangle(343, 1, 96, 61),
			new Rectangle(1, 64, 84, 61),
			new Rectangle(87, 64, 84, 61),
			new Rectangle(173, 64, 84, 61),
			new Rectangle(259, 64, 84, 61),
			new Rectangle(345, 64, 84, 61),
			new Rectangle(1, 127, 84, 61),
			new Rectangle(87, 127, 84, 61),
			new Rectangle(173, 127, 84, 61),
			new Rectangle(259, 127, 84, 61),
			new Rectangle(345, 127, 84, 61),
			new Rectangle(87, 190, 84, 59),
			new Rectangle(1, 190, 84, 59)
	};

}
