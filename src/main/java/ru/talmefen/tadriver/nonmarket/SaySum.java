/*
 * Turns a money amount and a currency code into an ordered list of raw resource ids, one per word.
 * The amount is split into whole units and a two-digit fraction. Each part below a thousand is
 * spelled by spellBelowThousand, which also records in many which grammatical form the following
 * unit word needs. That form then picks the currency or subunit word from tables indexed 1 to 3.
 * Thousands are handled first as their own group.
 */
package ru.talmefen.tadriver.nonmarket;

import java.util.ArrayList;

class SaySum {
    /**
     * Indexed by units 1 and 2; slot 0 is a placeholder. Used only when spellBelowThousand gets
     * minus 1.
     */
    private final ArrayList<Integer> s_1_2;
    /**
     * Indexed directly by a number 1 to 19, so 10 to 19 never go through tens.
     */
    private final ArrayList<Integer> s_1_19;
    /**
     * Indexed by the tens digit. Slots 0 and 1 are placeholders because numbers below 20 come from
     * s_1_19.
     */
    private final ArrayList<Integer> tens;
    private final ArrayList<Integer> hundreds;//сотни
    /**
     * rub and the currency, thousands and subunit tables below are indexed by many (1, 2 or 3);
     * slot 0 is a placeholder.
     */
    private final ArrayList<Integer> rub;
    private final ArrayList<Integer> thousands;//названия тысяч
    private final ArrayList<Integer> kopeek;//копейка
    private final ArrayList<Integer> cents;
    private final ArrayList<Integer> eurocents;
    private final ArrayList<Integer> grivna;
    private final ArrayList<Integer> dollar;
    /**
     * spellBelowThousand sets this to the form of the last digit: 1 for a final 1, 2 for 2 to 4, and 3 for
     * everything else, including 0 and 11 to 19. Read it right after each call, since the next
     * call overwrites it.
     */
    private int many;



    SaySum(){
        s_1_2=new ArrayList<>();
        s_1_19=new ArrayList<>();
        tens=new ArrayList<>();
        hundreds=new ArrayList<>();
        rub=new ArrayList<>();
        thousands=new ArrayList<>();
        kopeek = new ArrayList<>();
        cents = new ArrayList<>();
        eurocents = new ArrayList<>();
        grivna = new ArrayList<>();
        dollar = new ArrayList<>();

       s_1_2.add(0);
       s_1_2.add(R.raw.nn1);
       s_1_2.add(R.raw.nn2);

        s_1_19.add(0);
       s_1_19.add(R.raw.n1);
       s_1_19.add(R.raw.n2);
       s_1_19.add(R.raw.n3);
       s_1_19.add(R.raw.n4);
       s_1_19.add(R.raw.n5);
       s_1_19.add(R.raw.n6);
       s_1_19.add(R.raw.n7);
       s_1_19.add(R.raw.n8);
       s_1_19.add(R.raw.n9);
       s_1_19.add(R.raw.n10);
       s_1_19.add(R.raw.n11);
       s_1_19.add(R.raw.n12);
       s_1_19.add(R.raw.n13);
       s_1_19.add(R.raw.n14);
       s_1_19.add(R.raw.n15);
       s_1_19.add(R.raw.n16);
       s_1_19.add(R.raw.n17);
       s_1_19.add(R.raw.n18);
       s_1_19.add(R.raw.n19);




        tens.add(0);
        tens.add(0);
        tens.add(R.raw.n20);
        tens.add(R.raw.n30);
        tens.add(R.raw.n40);
        tens.add(R.raw.n50);
        tens.add(R.raw.n60);
        tens.add(R.raw.n70);
        tens.add(R.raw.n80);
        tens.add(R.raw.n90);

        hundreds.add(0);
        hundreds.add(R.raw.n100);
        hundreds.add(R.raw.n200);
        hundreds.add(R.raw.n300);
        hundreds.add(R.raw.n400);
        hundreds.add(R.raw.n500);
        hundreds.add(R.raw.n600);
        hundreds.add(R.raw.n700);
        hundreds.add(R.raw.n800);
        hundreds.add(R.raw.n900);

        rub.add(0);
        rub.add(R.raw.ruble);
        rub.add(R.raw.ruble2);
        rub.add(R.raw.ruble3);

        grivna.add(0);
        grivna.add(R.raw.grivna);
        grivna.add(R.raw.grivna2);
        grivna.add(R.raw.grivna3);

        dollar.add(0);
        dollar.add(R.raw.dollar);
        dollar.add(R.raw.dollar2);
        dollar.add(R.raw.dollar3);

        kopeek.add(0);
        kopeek.add(R.raw.kopeika);
        kopeek.add(R.raw.kopeiki);
        kopeek.add(R.raw.kopeek);

        cents.add(0);
        cents.add(R.raw.cent);
        cents.add(R.raw.cent2);
        cents.add(R.raw.cent3);

        eurocents.add(0);
        eurocents.add(R.raw.eurocent);
        eurocents.add(R.raw.eurocent2);
        eurocents.add(R.raw.eurocent3);

        // Forms 1 and 3 share the same resource; only form 2 differs.
        thousands.add(0);
        thousands.add(R.raw.n1000);
        thousands.add(R.raw.nn1000);
        thousands.add(R.raw.n1000);
    }

    /**
     * Clears arr and refills it with the hundreds, tens and units of number. A digit beyond its table
     * is skipped rather than throwing. minus 0 takes units from s_1_19, and minus 1 takes 1 and 2
     * from s_1_2.
     */
    private void  spellBelowThousand(int number,ArrayList<Integer> arr,int minus){

        arr.clear();

        // Example: 345 gives hundreds[3], then 45 gives tens[4], then unit 5 gives s_1_19[5] with
        // many set to 3. For 15 the tens step is skipped and s_1_19[15] is added.
        if(number>=100) {
            int digit=number/100;
            if(digit<hundreds.size()) {
                arr.add(hundreds.get(digit));
            }
          number=number%100;
        }



        if(number>=20){
            int digit=number/10;
            if(digit<tens.size()) {
                arr.add(tens.get(digit));
            }
            number=number%10;
        }
        int units=number;
        // many is taken from what is left after the tens are removed, so 11 to 19 fall into form
        // 3.
        if(units==1){
            many=1;
        }else
            if(units==2||units==3||units==4){
                many=2;
            }else{
                many=3;
            }

        if(units>0){
            // With minus 1, units 1 and 2 come from s_1_2. Units 3 to 19, and every unit when
            // minus is 0, come from s_1_19.
            if(units<3&&minus>0){//жен или мн ч
                if(minus>=2){//мн.ч
                    if(units<s_1_19.size())
                        arr.add(s_1_19.get(units));
                }else//жен
                if(units<s_1_2.size())
                    arr.add(s_1_2.get(units));
            }else{
                //либо мн.ч либо ид пад
                if(units<s_1_19.size())
                    arr.add(s_1_19.get(units));
            }
        }


    }
   /**
    * Example 2345.67 with RUB: the whole part 2345 yields s_1_2[2] and thousands[2], then
    * hundreds[3], tens[4], s_1_19[5] and rub[3]. The fraction 67 yields tens[6], s_1_19[7] and
    * kopeek[3]. An amount of 0 returns an empty list.
    */
   ArrayList<Integer> num2str(float cost,String currencyCode){

        ArrayList<Integer> result = new ArrayList<>();
       ArrayList<Integer> temp=new ArrayList<>();
       // The fraction is rounded to whole hundredths before the remainder is taken, so float error
       // such as 0.669999 still gives 67.
       int kopek=Math.round(cost*100)%100;
       float whole=(float)Math.floor(cost);


       // Thousands are spelled with minus 1 and followed by the thousands entry for their form, so 2
       // thousand gives s_1_2[2] and then thousands[2].
       if(whole>=1000){
          many=0;
           // temp is reused and cleared by each call, so its contents are copied into result
           // straight away.
           spellBelowThousand((int) (whole/1000),temp,1);
           result.addAll(temp);
           result.add(thousands.get(many));


           whole=whole%1000;

           // For an exact number of thousands, such as 3000, the block below is skipped, so the
           // currency word is added here in form 3.
           if(whole==0) {
               switch (currencyCode) {
                   case "KZT":
                       result.add(R.raw.tenge);
                       break;
                   case "KGS":
                       result.add(R.raw.som);
                       break;
                   case "BYN":
                       result.add(R.raw.ruble3);
                       break;
                   case "UAH":
                       result.add(R.raw.grivna3);
                       break;
                   case "USD":
                       result.add(R.raw.dollar3);
                       break;
                   case "EUR":
                       result.add(R.raw.euro);
                       break;
                   case "GEL":
                       result.add(R.raw.lari);
                       break;
                   case "UZS":
                       result.add(R.raw.ruble3);
                       break;
                   default:
                       result.add(R.raw.ruble3);
                       break;
               }
           }

       }

        if(whole!=0) {
            many=0;
            spellBelowThousand((int) whole, temp, 0);//ид пад м.р

            result.addAll(temp);
            // KZT, KGS, EUR, GEL and UZS use one fixed word whatever the form. BYN and any
            // unrecognised code use the ruble table.
            switch (currencyCode) {
                case "KZT":
                    result.add(R.raw.tenge);
                    break;
                case "KGS":
                    result.add(R.raw.som);
                    break;
                case "BYN":
                    result.add(rub.get(many));
                    break;
                case "UAH":
                    result.add(grivna.get(many));
                    break;
                case "USD":
                    result.add(dollar.get(many));
                    break;
                case "EUR":
                    result.add(R.raw.euro);
                    break;
                case "GEL":
                    result.add(R.raw.lari);
                    break;
                case "UZS":
                    result.add(R.raw.ruble3);
                    break;
                default:
                    result.add(rub.get(many));
                    break;
            }
        }



        // The fraction is spelled with minus 1, so 1 and 2 take the s_1_2 forms before the subunit
        // word.
        if(kopek>0) {
            many=0;
            spellBelowThousand(kopek,temp,1);//мн ч либо ид пад  ж.р.
            result.addAll(temp);


            switch (currencyCode) {
                case "KZT":
                    result.add(R.raw.tiin_kz);
                    break;
                case "KGS":
                    result.add(R.raw.tiin_kgs);
                    break;
                case "BYN":
                    result.add(kopeek.get(many));
                    break;
                case "UAH":
                    result.add(kopeek.get(many));
                    break;
                case "USD":
                    result.add(cents.get(many));
                    break;
                case "EUR":
                    result.add(eurocents.get(many));
                    break;
                case "GEL":
                    result.add(R.raw.tetri);
                    break;
                case "UZS":
                    result.add(R.raw.tiin_kz);
                    break;
                default:
                    result.add(kopeek.get(many));
                    break;
            }
        }


        return result;
    }
}
