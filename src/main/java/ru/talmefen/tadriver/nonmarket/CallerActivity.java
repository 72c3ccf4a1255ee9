package ru.talmefen.tadriver.nonmarket;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the activities that call the dispatcher: CommonFunctions.callOperator and the phone list
 * it shows take one as their context.
 */
public class CallerActivity extends AppCompatActivity {
}
