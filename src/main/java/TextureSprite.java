/**
 * Sprite loaded from model and image paths whose setAnimation ignores a repeat of the last
 * requested index, keeping playback running.
 */
final class TextureSprite extends Sprite {

    private int lastSetIndex = -1;

    public TextureSprite(GameScene scene, String modelPath, String imagesPath) {

        super(modelPath, imagesPath);
    }

    public final void setAnimation(int index) {
        if(index==lastSetIndex){
            return;
        }

        lastSetIndex = index;

        frameIndex = 0;
        animIndex = index;
        tick = 0;
        done = false;
    }

}
