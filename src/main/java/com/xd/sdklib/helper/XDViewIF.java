package com.xd.sdklib.helper;

/**
 * View actions; a Boolean argument tells whether the screen was opened from the bind screen.
 */
public interface XDViewIF {
    enum AnimationEnum { PUSH, POP }
	
	// ----------------------------------------------------------------------
    // ///							Actions
    // ----------------------------------------------------------------------
    void showUserCenter();
    void showUserCenter(AnimationEnum animation);
    void showBind();
    void showBind(AnimationEnum anime);
    void showLogin();
    void showLogin(AnimationEnum anim);
    void showServerList();

	void showRegister(Boolean isFromBindView);
	void showVCLogin(Boolean isFromBindView);
	void showQQLogin(Boolean isFromBindView);
}
