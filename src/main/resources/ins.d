Fetch the balls. Move with 2, 4, 6 and 8 or the arrow keys, and diagonally with 1, 3, 7 and 9. Blocks and the edges of the field stop you.
Each ball you touch counts down the balls left on the top right and scores 5, more when you fetch it quickly. Then a new ball and a new opponent appear.
Keep away from the opponents: touching one costs a life. When the last life is lost the game is over.
Now and then a bonus item appears. Freeze stops the opponents, Knockout lets you knock them out for 40 points, Double doubles the score of each ball and Speed makes you run faster. A bonus lasts until the bar at the top runs out.
When the last ball of a level is fetched the level is complete. Every third level brings an extra life, up to three. The next level has new blocks and more balls.
Press either soft key to pause. Main menu in the pause menu saves the game, and Continue in the main menu plays it on.
