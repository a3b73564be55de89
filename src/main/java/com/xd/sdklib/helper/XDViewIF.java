package com.xd.sdklib.helper;

/**
 * View actions; the Boolean arguments choose between horizontal and vertical layout.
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

	void showRegister(Boolean isHorizontal);
	void showVCLogin(Boolean isHorizontal);
	void showQQLogin(Boolean isHorizontal);
}
