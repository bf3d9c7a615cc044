class EnemyController extends Sprite {
    EnemyController(boolean firstInit) {
        if (firstInit) initDefaults();
        else load(GameScreen.levelData);

        setMode(0, 0);
        isAttacking = false;
        isFrozen = false;
    }

    final void update() {
        if (isDead()) return;

        super.update();

        // On the ground in mode 2, the update stops here and skips all sprite checks.
        if (mode == 2 && isOnGround()) {
            setMode(0, 0);
            return;
        }

        Sprite[] sprites = GameScreen.level.sprites;
        boolean stand = false;

        for (int i = 0; i < sprites.length; i++) {
            Sprite sprite = sprites[i];

            if (sprite.health > 0) {
                // the prince, the first sprite, is not attacked while standing, jumping or climbing
                if (i != 0 || (sprite.mode != GameWorld.JUMP && sprite.mode != GameWorld.STAND &&
                        sprite.mode != GameWorld.CLIMB))
                    tryAttack(sprite);

                // Box reaches 28 either side of x and from y - 64 to y - 2. In mode 0, the first
                // live sprite inside it ends the update.
                if (sprite.x > x - 28 && sprite.x < x + 28 && sprite.y > y - 64 && sprite.y < y - 2) {
                    if (mode == 0) {
                        setMode(1, 1);
                        return;
                    }
                    stand = true;
                }
            }
        }

        // stand stays false only when no live sprite was inside the box this frame.
        if (mode == 1 && isOnGround() && !stand) {
            setMode(2, 2);
            return;
        }
    }

    final void reset() {
        setMode(0, 0);
    }

    final boolean tryAttack(Sprite sprite) {
        // The cast runs only when short-circuiting has shown sprite is the prince crouching; he
        // is then hit only if he has the key.
        if ((sprite != GameScreen.prince || sprite.mode != GameWorld.CROUCH || ((GameWorld) sprite).hasKey) &&
                sprite.x > x - 12 && sprite.x < x + 8 && sprite.y > y - 8 && sprite.y < y - 2) {
            sprite.hit();
            return true;
        }

        return false;
    }
}
