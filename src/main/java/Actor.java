import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏中的角色: 主角与敌人共同的基类。
 * @see Sprite
 *
 */
public abstract class Actor extends Sprite {

    /**
     * 朝向: 0上 1下 2左 3右
     */
    int direction;

    /**
     * 生命值, 100为满
     */
    int health = 100;

    /**
     * 敌人种类, variant % 3: 0射手 1雷兵 2冲锋兵
     */
    int variant;

    /**
     * 敌人的警觉值
     */
    int energy;

    /**
     * 靠近另一个敌人 (可连续刀杀)
     */
    boolean engaged;

    public Actor(String modelPath, String imagePath) {
        super(modelPath, imagePath);
    }

    /**
     * Builds from a model and images already at hand rather than from resource paths.
     */
    public Actor(CartoonModel model, Image[] images) {
        super(model, images);
    }

    /**
     * Subclasses run one frame of their own behaviour here.
     */
    public abstract void update();

    public abstract void paint(Graphics g);

    /**
     * Subclasses decide how damage lowers health, where 100 is full.
     */
    public abstract void takeDamage(int damage);

    /**
     * 子弹落在(x, y)时调用, 默认不做任何事
     */
    public void tryAttackAt(int x, int y, boolean bonus) {
    }
}
